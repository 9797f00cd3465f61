/*
 * Rotates a scan by one angle and then runs ScanProcessor's warp and enhancement on it, on a
 * background thread, for the first container passed to execute. The quadrangle is rotated along
 * with the image so its corners still fit the turned picture.
 */
package com.ixroren.android.scanner.enhance;

import android.content.Context;
import android.os.AsyncTask;

import com.ixroren.android.scanner.processing.ScanProcessor;
import com.thegrizzlylabs.geniusscan.sdk.core.GeniusScanLibrary;
import com.thegrizzlylabs.geniusscan.sdk.core.RotationAngle;
import com.thegrizzlylabs.geniusscan.sdk.core.ScanContainer;

import java.io.IOException;

class RotateAndEnhanceTask extends AsyncTask<ScanContainer, Void, Void> {
    private final Context context;
    private final RotationAngle rotation;

    RotateAndEnhanceTask(Context context, RotationAngle rotation) {
        this.context = context;
        this.rotation = rotation;
    }

    @Override
    protected Void doInBackground(ScanContainer... params) {
        final ScanContainer scan = params[0];
        try {
            // A null quadrangle is left null; otherwise it is rotated before the image file is
            // rewritten in place with the same angle.
            if (scan.getQuadrangle() != null) {
                scan.setQuadrangle(scan.getQuadrangle().rotate(rotation));
            }

            GeniusScanLibrary.rotateImage(scan.getOriginalImage().getAbsolutePath(context),
                    scan.getOriginalImage().getAbsolutePath(context), rotation);
        } catch (IOException e) {
            // An I/O failure is only printed, and the enhancement below still runs on whatever the
            // original file then holds.
            e.printStackTrace();
        }

        ScanProcessor processor = new ScanProcessor();
        processor.detectWarpAndEnhance(context, scan);

        return null;
    }
}
