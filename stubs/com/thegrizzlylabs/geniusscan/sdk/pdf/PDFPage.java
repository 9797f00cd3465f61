/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * One PDF page: an image file shown on a page of the given size.
 */
package com.thegrizzlylabs.geniusscan.sdk.pdf;

public class PDFPage {

    final String imagePath;
    final PDFSize size;

    public PDFPage(String imagePath, PDFSize size) {
        this.imagePath = imagePath;
        this.size = size;
    }
}
