package com.ixroren.android.util

import com.thegrizzlylabs.geniusscan.sdk.pdf.PDFLogger
import k.a.a

class ScanPdfLogger: PDFLogger(){

    /**
     * Forwards each PDF generator debug message to a.b.
     */
    override fun log(debug: String) {
        a.b(debug)
    }
}
