/*
 * Drives the alpha of the bar's content with a view animator, using the delay and duration the bar
 * passes for its own slide.
 */
package com.ixroren.android.components;

import android.view.View;

import com.google.android.material.snackbar.ContentViewCallback;

/**
 * Fades the content of a custom bar in when the bar slides in, and out when it leaves.
 */
public class SnackbarContentCallback implements ContentViewCallback {
    private final View content;

    public SnackbarContentCallback(View content) {
        this.content = content;
    }

    @Override
    public void animateContentIn(int delay, int duration) {
        // The start alpha is set first so the fade always runs the full range, even if an earlier
        // animation left the view part-way.
        content.setAlpha(0f);
        content.animate().alpha(1f).setStartDelay(delay).setDuration(duration).start();
    }

    @Override
    public void animateContentOut(int delay, int duration) {
        content.setAlpha(1f);
        content.animate().alpha(0f).setStartDelay(delay).setDuration(duration).start();
    }
}
