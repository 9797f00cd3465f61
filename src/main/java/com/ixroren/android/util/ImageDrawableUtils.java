/*
 * Puts an animated vector drawable into an image view and starts it at once; @TargetApi(23) only
 * suppresses lint warnings, not runtime checks.
 */
package com.ixroren.android.util;

import android.annotation.TargetApi;
import android.graphics.drawable.AnimatedVectorDrawable;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageDrawableUtils {

    @TargetApi(23)
    public static void setAnimatedDrawable(AppCompatImageView imageView, AnimatedVectorDrawable drawable) {
        imageView.setImageDrawable(drawable);
        drawable.start();
    }

}
