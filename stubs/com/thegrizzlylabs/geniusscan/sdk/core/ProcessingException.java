/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * Thrown when an image file exists but cannot be processed (it does not decode as an image).
 */
package com.thegrizzlylabs.geniusscan.sdk.core;

public class ProcessingException extends Exception {

    public ProcessingException(String message) {
        super(message);
    }
}
