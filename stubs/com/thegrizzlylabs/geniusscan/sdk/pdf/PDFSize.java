/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * A PDF page size in inches.
 */
package com.thegrizzlylabs.geniusscan.sdk.pdf;

public class PDFSize {

    final double widthInches;
    final double heightInches;

    public PDFSize(double widthInches, double heightInches) {
        this.widthInches = widthInches;
        this.heightInches = heightInches;
    }
}
