/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * Thrown by GeniusScanLibrary.init when the library refuses to start (this stand-in refuses every
 * licence key).
 */
package com.thegrizzlylabs.geniusscan.sdk.core;

public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }
}
