/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * Receives PDFGenerator's progress and error messages.
 */
package com.thegrizzlylabs.geniusscan.sdk.pdf;

public abstract class PDFLogger {

    public abstract void log(String message);
}
