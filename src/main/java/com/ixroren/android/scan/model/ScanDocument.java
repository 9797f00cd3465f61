package com.ixroren.android.scan.model;

import com.thegrizzlylabs.geniusscan.sdk.core.ScanContainer;

/**
 * One scanned page: the original image, the quadrangle found on it and the enhanced image, all
 * kept by ScanContainer. ScanActivity fills it and AppState.scanPages holds the pages of a scan.
 */
public class ScanDocument extends ScanContainer {
}
