/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * The pages of a PDF to generate, with its title, author and keywords. Android's PDF writer
 * (android.graphics.pdf.PdfDocument) has no document-information fields, so PDFGenerator writes the
 * pages only.
 */
package com.thegrizzlylabs.geniusscan.sdk.pdf;

import java.util.ArrayList;
import java.util.List;

public class PDFDocument {

    final String title;
    final String author;
    final String keywords;
    final List<PDFPage> pages;

    public PDFDocument(String title, String author, String keywords, List<PDFPage> pages) {
        this.title = title;
        this.author = author;
        this.keywords = keywords;
        this.pages = new ArrayList<>(pages);
    }
}
