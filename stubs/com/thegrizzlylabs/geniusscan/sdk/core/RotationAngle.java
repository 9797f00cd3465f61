/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * A clockwise rotation by a multiple of 90 degrees.
 */
package com.thegrizzlylabs.geniusscan.sdk.core;

public enum RotationAngle {
    ROTATION_0(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    final int degrees;

    RotationAngle(int degrees) {
        this.degrees = degrees;
    }

    /**
     * Clockwise degrees, rounded to the nearest quarter turn; negative and full-turn values wrap.
     */
    public static RotationAngle fromDegrees(int degrees) {
        int quarters = Math.round(degrees / 90f) % 4;
        if (quarters < 0) {
            quarters += 4;
        }
        return values()[quarters];
    }
}
