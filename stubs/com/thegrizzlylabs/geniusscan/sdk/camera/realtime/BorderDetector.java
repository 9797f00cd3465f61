/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * Holds the listener type for page-border detection on live camera frames. This stand-in has no
 * live frames (see ScanFragment), so a registered listener is never called.
 */
package com.thegrizzlylabs.geniusscan.sdk.camera.realtime;

import com.thegrizzlylabs.geniusscan.sdk.core.QuadrangleAnalyzeResult;

public final class BorderDetector {

    private BorderDetector() {
    }

    public interface BorderDetectorListener {

        /** A page border was looked for in a live frame. */
        void onBorderDetectionResult(QuadrangleAnalyzeResult result);

        /** A page has been held steady long enough that a picture should be taken. */
        void onTriggerRequested();
    }
}
