/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * Given to BorderDetectionImageView.setListener: shows the dragged corner's surroundings in a
 * MagnifierView while a corner is dragged, and clears it when the corner is let go.
 */
package com.thegrizzlylabs.geniusscan.sdk.ui;

public class MagnifierBorderDetectionListener {

    private final MagnifierView magnifierView;

    public MagnifierBorderDetectionListener(MagnifierView magnifierView) {
        this.magnifierView = magnifierView;
    }

    /** A corner moved to (x, y), fractions of the image's width and height. */
    void onCornerMoved(float x, float y) {
        magnifierView.showAt(x, y);
    }

    void onCornerReleased() {
        magnifierView.hide();
    }
}
