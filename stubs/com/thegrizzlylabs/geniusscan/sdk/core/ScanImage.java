/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). The app never names this type; it only calls
 * getAbsolutePath(Context) on ScanContainer.getOriginalImage() / getEnhancedImage().
 *
 * An image file of a scan, kept under the app's private files directory in "scans/".
 */
package com.thegrizzlylabs.geniusscan.sdk.core;

import android.content.Context;

import java.io.File;

public class ScanImage {

    private final String fileName;

    ScanImage(String fileName) {
        this.fileName = fileName;
    }

    /** The file's path; its folder is created if missing. The file itself may not exist yet. */
    public String getAbsolutePath(Context context) {
        File folder = new File(context.getFilesDir(), "scans");
        folder.mkdirs();
        return new File(folder, fileName).getAbsolutePath();
    }
}
