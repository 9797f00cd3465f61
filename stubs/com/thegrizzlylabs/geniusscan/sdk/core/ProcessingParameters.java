/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * What GeniusScanLibrary.detectWarpEnhance works with and hands back: the page's quadrangle and its
 * image type (either may be null on the way in, meaning "detect it").
 */
package com.thegrizzlylabs.geniusscan.sdk.core;

public class ProcessingParameters {

    private final Quadrangle quadrangle;
    private final ImageType imageType;

    public ProcessingParameters(Quadrangle quadrangle, ImageType imageType) {
        this.quadrangle = quadrangle;
        this.imageType = imageType;
    }

    public Quadrangle getQuadrangle() {
        return quadrangle;
    }

    public ImageType getImageType() {
        return imageType;
    }
}
