/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * Prepares each page's image before PDFGenerator puts it in the PDF.
 */
package com.thegrizzlylabs.geniusscan.sdk.pdf;

public abstract class PDFImageProcessor {

    /** Returns the path of the image to put in the PDF for the image at inputFilePath. */
    public abstract String process(String inputFilePath);
}
