/*
 * Runs ScanProcessor's detect, warp and enhance step off the main thread on the first container
 * passed to execute. The Context given at construction resolves the image file paths, and the
 * boolean result is discarded.
 */
package com.ixroren.android.scanner.enhance;

import android.content.Context;
import android.os.AsyncTask;

import com.ixroren.android.scanner.processing.ScanProcessor;
import com.thegrizzlylabs.geniusscan.sdk.core.ScanContainer;

class EnhanceTask extends AsyncTask<ScanContainer, Void, Void> {
    private final Context context;

    EnhanceTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(ScanContainer... params) {
        final ScanContainer scan = params[0];
        ScanProcessor processor = new ScanProcessor();
        processor.detectWarpAndEnhance(context, scan);

        return null;
    }
}
