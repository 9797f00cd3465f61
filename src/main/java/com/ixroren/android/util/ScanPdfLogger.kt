package com.ixroren.android.util

import com.thegrizzlylabs.geniusscan.sdk.pdf.PDFLogger
import timber.log.Timber

class ScanPdfLogger: PDFLogger(){

    /**
     * Forwards each PDF generator debug message to Timber.d.
     */
    override fun log(debug: String) {
        Timber.d(debug)
    }
}
