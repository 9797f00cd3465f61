/*
 * PDF image processor that changes nothing and hands back the input path unchanged.
 */
package com.ixroren.android.util

import com.thegrizzlylabs.geniusscan.sdk.pdf.PDFImageProcessor

class PassthroughImageProcessor: PDFImageProcessor(){
    override fun process(inputFilePath:String):String{
        return inputFilePath
    }
}
