/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * Writes a PDF file itself (PDF 1.4 objects, no library): one page per PDFPage, of the page's size,
 * with the page's image (after the image processor, re-encoded as JPEG at no more than 300 dots per
 * inch) scaled to fit and centred. On failure the message goes to the logger and no output file is
 * left behind.
 */
package com.thegrizzlylabs.geniusscan.sdk.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
        try {
            logger.log("Generating \"" + document.title + "\" with " + document.pages.size() + " page(s)");
            // Objects: 1 catalog, 2 page tree, then per page: page, contents, image.
            List<byte[]> objects = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            int pageNumber = 0;
            for (PDFPage page : document.pages) {
                pageNumber++;
                String imagePath = imageProcessor.process(page.imagePath);
                logger.log("Page " + pageNumber + ": " + imagePath);
                int first = 3 + (pageNumber - 1) * 3;
                kids.append(first).append(" 0 R ");
                addPage(objects, page.size, imagePath, first);
            }
            objects.add(0, ascii("<< /Type /Catalog /Pages 2 0 R >>"));
            objects.add(1, ascii("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pageNumber + " >>"));
            try (OutputStream out = new FileOutputStream(output)) {
                write(out, objects);
            }
            logger.log("Wrote " + pageNumber + " page(s) to " + outputPath);
        } catch (IOException e) {
            output.delete();
            logger.log("PDF generation failed: " + e.getMessage());
        }
    }

    /** Adds the page, its contents and its image as the objects numbered first, first + 1, first + 2. */
    private void addPage(List<byte[]> objects, PDFSize size, String imagePath, int first) throws IOException {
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
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) {
            throw new IOException("Cannot encode image " + imagePath);
        }

        float scale = Math.min((float) pageWidth / image.getWidth(), (float) pageHeight / image.getHeight());
        float width = image.getWidth() * scale;
        float height = image.getHeight() * scale;
        float left = (pageWidth - width) / 2f;
        float bottom = (pageHeight - height) / 2f;
        byte[] contents = ascii(String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Im0 Do Q", width, height, left, bottom));

        objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pageWidth + " " + pageHeight + "]"
                + " /Resources << /XObject << /Im0 " + (first + 2) + " 0 R >> >> /Contents " + (first + 1) + " 0 R >>"));
        objects.add(stream("<< /Length " + contents.length + " >>", contents));
        objects.add(stream("<< /Type /XObject /Subtype /Image /Width " + image.getWidth() + " /Height " + image.getHeight()
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>", jpeg.toByteArray()));
        image.recycle();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] stream(String dictionary, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ascii(dictionary + "\nstream\n"));
        out.write(data);
        out.write(ascii("\nendstream"));
        return out.toByteArray();
    }

    /** The header, the numbered objects, the cross-reference table and the trailer. */
    private static void write(OutputStream out, List<byte[]> objects) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(ascii("%PDF-1.4\n"));
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = pdf.size();
            pdf.write(ascii((i + 1) + " 0 obj\n"));
            pdf.write(objects.get(i));
            pdf.write(ascii("\nendobj\n"));
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) {
            table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        pdf.write(ascii(table.toString()));
        pdf.writeTo(out);
    }
}
