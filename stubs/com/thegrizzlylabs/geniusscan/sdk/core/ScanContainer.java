/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * One scanned page: its original picture, its enhanced image, the page's quadrangle in the original
 * and the image type used for enhancing. The two image files get names of their own per container.
 * Open for subclassing (the app keeps its own page class on top of it).
 */
package com.thegrizzlylabs.geniusscan.sdk.core;

import java.util.UUID;

public class ScanContainer {

    private final ScanImage originalImage;
    private final ScanImage enhancedImage;
    private Quadrangle quadrangle;
    private ImageType imageType;

    public ScanContainer() {
        String id = UUID.randomUUID().toString();
        originalImage = new ScanImage(id + "-original.jpg");
        enhancedImage = new ScanImage(id + "-enhanced.jpg");
    }

    public ScanImage getOriginalImage() {
        return originalImage;
    }

    public ScanImage getEnhancedImage() {
        return enhancedImage;
    }

    public Quadrangle getQuadrangle() {
        return quadrangle;
    }

    public void setQuadrangle(Quadrangle quadrangle) {
        this.quadrangle = quadrangle;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public void setImageType(ImageType imageType) {
        this.imageType = imageType;
    }
}
