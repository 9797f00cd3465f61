/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * Plain image processing with android.graphics: border detection takes the whole image as the
 * page, warping crops the image to the bounding box of the page's quadrangle, enhancing keeps the
 * pixels as they are, rotation turns the image clockwise. Results are written as JPEG (PNG when
 * the output path ends in ".png"); input and output may be the same file.
 *
 * init(Context, String) is the library's licence check. This stand-in accepts no licence key at
 * all: init always throws InitializationException. No other method checks or needs init.
 */
package com.thegrizzlylabs.geniusscan.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class GeniusScanLibrary {

    private GeniusScanLibrary() {
    }

    /** The licence check: refuses every key. */
    public static void init(Context context, String licenseKey) throws InitializationException {
        throw new InitializationException(
                "Licence key refused: this build of the scanning library accepts no licence key");
    }

    /** The page's quadrangle in the image at imagePath: the whole image. */
    public static Quadrangle detectFrame(String imagePath) throws IOException, ProcessingException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        requireReadable(imagePath);
        BitmapFactory.decodeFile(imagePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new ProcessingException("Not an image: " + imagePath);
        }
        return new Quadrangle();
    }

    /**
     * Crops the image at inputPath to the parameters' quadrangle (detected as the whole image when
     * null) and writes it to outputPath. Returns the quadrangle and image type used.
     */
    public static ProcessingParameters detectWarpEnhance(String inputPath, String outputPath,
                                                         ProcessingParameters parameters)
            throws IOException, ProcessingException {
        Quadrangle quadrangle = parameters.getQuadrangle();
        if (quadrangle == null) {
            quadrangle = detectFrame(inputPath);
        }
        ImageType imageType = parameters.getImageType() != null ? parameters.getImageType() : ImageType.PHOTO;

        Bitmap image = decode(inputPath);
        float left = 1f, top = 1f, right = 0f, bottom = 0f;
        for (int corner = 0; corner < 4; corner++) {
            left = Math.min(left, quadrangle.getX(corner));
            right = Math.max(right, quadrangle.getX(corner));
            top = Math.min(top, quadrangle.getY(corner));
            bottom = Math.max(bottom, quadrangle.getY(corner));
        }
        int x = Math.round(left * image.getWidth());
        int y = Math.round(top * image.getHeight());
        int width = Math.max(1, Math.min(image.getWidth() - x, Math.round((right - left) * image.getWidth())));
        int height = Math.max(1, Math.min(image.getHeight() - y, Math.round((bottom - top) * image.getHeight())));
        if (x >= image.getWidth() || y >= image.getHeight()) {
            throw new ProcessingException("Quadrangle lies outside the image: " + inputPath);
        }
        // This is a plain rectangular crop with no perspective correction, so the page inside a
        // tilted quadrangle stays tilted within its box, unlike the library's warp.
        Bitmap warped = Bitmap.createBitmap(image, x, y, width, height);
        write(warped, outputPath);
        return new ProcessingParameters(quadrangle, imageType);
    }

    /** Turns the image at inputPath clockwise by rotation and writes it to outputPath. */
    public static void rotateImage(String inputPath, String outputPath, RotationAngle rotation)
            throws IOException {
        Bitmap image;
        try {
            image = decode(inputPath);
        } catch (ProcessingException e) {
            throw new IOException(e.getMessage(), e);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation.degrees);
        Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        write(rotated, outputPath);
    }

    private static void requireReadable(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new IOException("Cannot read image file " + path);
        }
    }

    private static Bitmap decode(String path) throws IOException, ProcessingException {
        requireReadable(path);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new ProcessingException("Not an image: " + path);
        }
        return bitmap;
    }

    /** Writes to a temporary file beside the target first, so the target may be the input file. */
    private static void write(Bitmap bitmap, String path) throws IOException {
        File target = new File(path);
        File temporary = new File(target.getParentFile(), target.getName() + ".part");
        boolean png = path.toLowerCase().endsWith(".png");
        try (OutputStream out = new FileOutputStream(temporary)) {
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 92, out)) {
                throw new IOException("Cannot encode image for " + path);
            }
        } catch (IOException e) {
            temporary.delete();
            throw e;
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("Cannot write image file " + path);
        }
    }
}
