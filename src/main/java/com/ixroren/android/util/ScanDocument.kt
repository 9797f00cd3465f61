package com.ixroren.android.util

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import c.a.a.d_2
import c.a.a.q.a
import com.ixroren.android.FCGlobal
import com.ixroren.android.FileMapList
import com.ixroren.android.R
import com.ixroren.android.ViewIds
import com.ixroren.android.activity.ServerActivity
import com.google.android.material.textfield.TextInputEditText
import com.thegrizzlylabs.geniusscan.sdk.pdf.PDFDocument
import com.thegrizzlylabs.geniusscan.sdk.pdf.PDFGenerator
import com.thegrizzlylabs.geniusscan.sdk.pdf.PDFPage
import com.thegrizzlylabs.geniusscan.sdk.pdf.PDFSize
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ScanDocument {

    /**
     * A4 in inches: 8.27 by 11.69.
     */
    private val pageSizeA4 = PDFSize(8.27, 11.69)

    @JvmStatic
    fun showScanDialog(context: Context, entries: FileMapList){
        // The yyyy_MM_dd_HH_mm_ss pattern gives each second its own default name.
        val scanName = "Scan_" + SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(Date())
        val view = LayoutInflater.from(context!!).inflate(R.layout.scan_file_info_dialog, null, false)
        val scanFileInfoDialog = d_2(context)
        a.b(scanFileInfoDialog, R.layout.scan_file_info_dialog, null, false, true, false, true)
        scanFileInfoDialog.k()
        a.c(scanFileInfoDialog).findViewById<TextView>(ViewIds.dialog_title).setText(R.string.scan_dialog_title)
        a.c(scanFileInfoDialog).findViewById<TextInputEditText>(ViewIds.scan_file_info_filename).setText(scanName)
        // A JPG holds only one page, so the format choice is hidden for multi-page scans.
        if (FCGlobal.getInstance().scanPagesList.size > 1) {
            a.c(scanFileInfoDialog).findViewById<RadioGroup>(ViewIds.scan_file_info_extension_radiogroup).visibility = View.GONE
        }
        a.c(scanFileInfoDialog).findViewById<RadioGroup>(ViewIds.scan_file_info_extension_radiogroup).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.scan_file_info_pdf){
                a.c(scanFileInfoDialog).findViewById<TextView>(ViewIds.scan_file_info_extension).setText(".pdf")
            }
            else{
                a.c(scanFileInfoDialog).findViewById<TextView>(ViewIds.scan_file_info_extension).setText(".jpg")
            }
        }
        a.c(scanFileInfoDialog).findViewById<TextView>(ViewIds.dialog_cancel).setOnClickListener { scanFileInfoDialog.dismiss() }
        a.c(scanFileInfoDialog).findViewById<TextView>(ViewIds.dialog_ok).setOnClickListener {
            var fileExtension = if (a.c(scanFileInfoDialog).findViewById<RadioButton>(ViewIds.scan_file_info_pdf).isChecked) ".pdf" else ".jpg"
            // Blank input falls back to the timestamp name. The extension comes from the PDF radio
            // button, not from the extension label.
            var fileName = if (a.c(scanFileInfoDialog).findViewById<TextInputEditText>(ViewIds.scan_file_info_filename).text.isNullOrBlank()) "${scanName}${fileExtension}" else "${a.c(scanFileInfoDialog).findViewById<TextInputEditText>(ViewIds.scan_file_info_filename).text?.trim().toString()}${fileExtension}"
            // A name that clashes with an existing entry is replaced by a unique one before
            // writing.
            if (FileCloudUtils.containsFileName(entries, fileName)){
                fileName = StringUtils.getUniqueFilename(entries, fileName)
            }
            writeScanFile(context, fileName)
            scanFileInfoDialog.dismiss()
        }
        scanFileInfoDialog.show()
    }

    private fun writeScanFile(context: Context, fileName: String) {
        // Output goes next to the first page's enhanced image. JPG renames only that first page,
        // while PDF combines every page at A4 size.
        val tempPage = FCGlobal.getInstance().scanPagesList[0]

        val destination = StringUtils.getParentPath(tempPage.enhancedImage.getAbsolutePath(context)) + fileName

        if (fileName.endsWith(".jpg")) {
            File(tempPage.enhancedImage.getAbsolutePath(context)).renameTo(File(destination))
        } else {
            val pages = ArrayList<PDFPage>()
            for (resultItem in FCGlobal.getInstance().scanPagesList) {
                val pdfPage = PDFPage(resultItem.enhancedImage.getAbsolutePath(context), pageSizeA4)
                pages.add(pdfPage)
            }
            val document = PDFDocument(fileName, "", "", pages)
            val pdfGenerator =
                PDFGenerator.createWithDocument(document, PassthroughImageProcessor(), ScanPdfLogger())
            pdfGenerator.generatePDF(destination)
        }
        // For both formats, success means the destination exists. It is then uploaded to the path
        // on top of the server stack.
        if (File(destination).exists()) {
            TransferManager.uploadFiles((context as Activity),
                    FCGlobal.getInstance().url, (context as ServerActivity).stack.peek() as String, listOf(destination))
        } else {
            (context as ServerActivity).showMessage(context.getString(R.string.scan_rename_fail), 3)
        }
    }

}
