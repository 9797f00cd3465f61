/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls, plus the corner
 * accessors the stand-in's own view (ui.BorderDetectionImageView) needs.
 *
 * The four corners of a page inside an image, in the order top-left, top-right, bottom-right,
 * bottom-left. Coordinates are fractions of the image's width and height (0..1), so a quadrangle
 * stays valid when the image is shown or decoded at another size.
 */
package com.thegrizzlylabs.geniusscan.sdk.core;

public class Quadrangle {

    /** x0, y0, x1, y1, x2, y2, x3, y3. */
    private final float[] points = new float[8];

    Quadrangle() {
        setToFullImage();
    }

    /** Makes the corners those of the whole image. */
    public void setToFullImage() {
        setCorner(0, 0f, 0f);
        setCorner(1, 1f, 0f);
        setCorner(2, 1f, 1f);
        setCorner(3, 0f, 1f);
    }

    /**
     * The same page after the image is turned clockwise by the given angle; this one is unchanged.
     */
    public Quadrangle rotate(RotationAngle rotation) {
        int quarters = rotation.degrees / 90;
        Quadrangle rotated = new Quadrangle();
        for (int corner = 0; corner < 4; corner++) {
            // After a clockwise quarter turn the old bottom-left corner is the new top-left one.
            int from = (corner + 4 - quarters) % 4;
            float x = getX(from);
            float y = getY(from);
            for (int i = 0; i < quarters; i++) {
                float turnedX = 1f - y;
                y = x;
                x = turnedX;
            }
            rotated.setCorner(corner, x, y);
        }
        return rotated;
    }

    /** Corner 0..3 (top-left, top-right, bottom-right, bottom-left): x as a fraction of the width. */
    public float getX(int corner) {
        return points[corner * 2];
    }

    /** Corner 0..3: y as a fraction of the height. */
    public float getY(int corner) {
        return points[corner * 2 + 1];
    }

    /** Moves corner 0..3; the coordinates are clamped to the image. */
    public void setCorner(int corner, float x, float y) {
        points[corner * 2] = Math.max(0f, Math.min(1f, x));
        points[corner * 2 + 1] = Math.max(0f, Math.min(1f, y));
    }
}
