/*
 * Detects the page frame in a scan's original image file on a background thread and stores it as
 * the scan's quadrangle. Callers subclass it and override onPostExecute to act when detection
 * ends.
 */
package com.ixroren.android.scanner.processing;

import android.content.Context;
import android.os.AsyncTask;

import com.thegrizzlylabs.geniusscan.sdk.core.GeniusScanLibrary;
import com.thegrizzlylabs.geniusscan.sdk.core.ProcessingException;
import com.thegrizzlylabs.geniusscan.sdk.core.ScanContainer;

import java.io.IOException;

class DetectBorderTask extends AsyncTask<ScanContainer, Void, Void> {
    private final Context context;

    DetectBorderTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(ScanContainer... params) {
        ScanContainer scan = params[0];
        try {
            scan.setQuadrangle(GeniusScanLibrary.detectFrame(scan.getOriginalImage().getAbsolutePath(context)));
        } catch (IOException | ProcessingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
