/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * Writes a PDF with android.graphics.pdf.PdfDocument: one page per PDFPage, of the page's size,
 * with the page's image (after the image processor) scaled to fit and centred. On failure the
 * message goes to the logger and no output file is left behind.
 */
package com.thegrizzlylabs.geniusscan.sdk.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PDFGenerator {

    /** PDF units per inch. */
    private static final int POINTS_PER_INCH = 72;
    /** Images are decoded at no more than this resolution on the page. */
    private static final int MAX_DOTS_PER_INCH = 300;

    private final PDFDocument document;
    private final PDFImageProcessor imageProcessor;
    private final PDFLogger logger;

    private PDFGenerator(PDFDocument document, PDFImageProcessor imageProcessor, PDFLogger logger) {
        this.document = document;
        this.imageProcessor = imageProcessor;
        this.logger = logger;
    }

    public static PDFGenerator createWithDocument(PDFDocument document, PDFImageProcessor imageProcessor,
                                                  PDFLogger logger) {
        return new PDFGenerator(document, imageProcessor, logger);
    }

    /** Writes the PDF to outputPath. */
    public void generatePDF(String outputPath) {
        File output = new File(outputPath);
        PdfDocument pdf = new PdfDocument();
        try {
            logger.log("Generating \"" + document.title + "\" with " + document.pages.size() + " page(s)");
            int pageNumber = 0;
            for (PDFPage page : document.pages) {
                pageNumber++;
                String imagePath = imageProcessor.process(page.imagePath);
                logger.log("Page " + pageNumber + ": " + imagePath);
                addPage(pdf, page.size, imagePath, pageNumber);
            }
            try (OutputStream out = new FileOutputStream(output)) {
                pdf.writeTo(out);
            }
            logger.log("Wrote " + pageNumber + " page(s) to " + outputPath);
        } catch (IOException e) {
            output.delete();
            logger.log("PDF generation failed: " + e.getMessage());
        } finally {
            pdf.close();
        }
    }

    private void addPage(PdfDocument pdf, PDFSize size, String imagePath, int pageNumber) throws IOException {
        int pageWidth = (int) Math.round(size.widthInches * POINTS_PER_INCH);
        int pageHeight = (int) Math.round(size.heightInches * POINTS_PER_INCH);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot read image " + imagePath);
        }
        double maxPixels = Math.max(size.widthInches, size.heightInches) * MAX_DOTS_PER_INCH;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxPixels) {
            options.inSampleSize *= 2;
        }
        Bitmap image = BitmapFactory.decodeFile(imagePath, options);
        if (image == null) {
            throw new IOException("Cannot read image " + imagePath);
        }

        PdfDocument.Page page = pdf.startPage(
                new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());
        float scale = Math.min((float) pageWidth / image.getWidth(), (float) pageHeight / image.getHeight());
        float width = image.getWidth() * scale;
        float height = image.getHeight() * scale;
        float left = (pageWidth - width) / 2f;
        float top = (pageHeight - height) / 2f;
        page.getCanvas().drawBitmap(image, null, new RectF(left, top, left + width, top + height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        pdf.finishPage(page);
        image.recycle();
    }
}
