/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * The result of analysing a live camera frame for a page border. The app uses it only as the
 * parameter type of BorderDetector.BorderDetectorListener.onBorderDetectionResult; this stand-in has
 * no live camera frames, so nothing creates one.
 */
package com.thegrizzlylabs.geniusscan.sdk.core;

public final class QuadrangleAnalyzeResult {

    private QuadrangleAnalyzeResult() {
    }
}
