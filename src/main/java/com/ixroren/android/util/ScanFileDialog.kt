/*
 * Asks for a name and format for the pages in AppState.scanPages, then writes the file and uploads
 * it. showScanDialog pre-fills a timestamp name and ties the format radio group to an extension
 * label. On OK it builds the final name, makes it unique against entries and calls writeScanFile.
 * writeScanFile either moves the first page image as a JPG or builds an A4 PDF from every page,
 * both beside the first page's image, then uploads through TransferManager or shows a snackbar.
 * Both methods rely on scanPages being filled and on context being a ServerActivity.
 */
package com.ixroren.android.util

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.AppState
import com.ixroren.android.FileMapList
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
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

object ScanFileDialog {

    /**
     * A4 in inches: 8.27 by 11.69.
     */
    private val pageSizeA4 = PDFSize(8.27, 11.69)

    /**
     * JvmStatic lets Java call ScanFileDialog.showScanDialog directly instead of through INSTANCE.
     * entries is used only to detect and avoid a name clash.
     */
    @JvmStatic
    fun showScanDialog(context: Context, entries: FileMapList){
        // The yyyy_MM_dd_HH_mm_ss pattern gives each second its own default name.
        val scanName = "Scan_" + SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(Date())
        val view = LayoutInflater.from(context!!).inflate(R.layout.scan_file_info_dialog, null, false)
        val scanFileInfoDialog = MaterialDialog(context)
        // Every later lookup goes through getCustomView(), so all view ids below refer to this
        // layout inside the dialog.
        scanFileInfoDialog.customView(R.layout.scan_file_info_dialog, null, false, true, false, true)
        // noAutoDismiss leaves closing to the explicit dismiss calls in the cancel and OK
        // handlers.
        scanFileInfoDialog.noAutoDismiss()
        scanFileInfoDialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.scan_dialog_title)
        // The field shows the name without an extension; the extension label beside it is changed
        // only by the radio group handler below.
        scanFileInfoDialog.getCustomView().findViewById<TextInputEditText>(ViewIds.scan_file_info_filename).setText(scanName)
        // A JPG holds only one page, so the format choice is hidden for multi-page scans.
        if (AppState.getInstance().scanPages.size > 1) {
            scanFileInfoDialog.getCustomView().findViewById<RadioGroup>(ViewIds.scan_file_info_extension_radiogroup).visibility = View.GONE
        }
        // The handler runs only on changes, so the extension label keeps the layout's starting
        // text until the first selection changes.
        scanFileInfoDialog.getCustomView().findViewById<RadioGroup>(ViewIds.scan_file_info_extension_radiogroup).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.scan_file_info_pdf){
                scanFileInfoDialog.getCustomView().findViewById<TextView>(ViewIds.scan_file_info_extension).setText(".pdf")
            }
            else{
                scanFileInfoDialog.getCustomView().findViewById<TextView>(ViewIds.scan_file_info_extension).setText(".jpg")
            }
        }
        // Cancel closes the dialog without writing anything or touching AppState.scanPages.
        scanFileInfoDialog.getCustomView().findViewById<TextView>(ViewIds.dialog_cancel).setOnClickListener { scanFileInfoDialog.dismiss() }
        scanFileInfoDialog.getCustomView().findViewById<TextView>(ViewIds.dialog_ok).setOnClickListener {
            // When the group is hidden for several pages, this reads whichever button the layout
            // checks by default, since the user cannot change it.
            var fileExtension = if (scanFileInfoDialog.getCustomView().findViewById<RadioButton>(ViewIds.scan_file_info_pdf).isChecked) ".pdf" else ".jpg"
            // Blank input falls back to the timestamp name. The extension comes from the PDF radio
            // button, not from the extension label.
            var fileName = if (scanFileInfoDialog.getCustomView().findViewById<TextInputEditText>(ViewIds.scan_file_info_filename).text.isNullOrBlank()) "${scanName}${fileExtension}" else "${scanFileInfoDialog.getCustomView().findViewById<TextInputEditText>(ViewIds.scan_file_info_filename).text?.trim().toString()}${fileExtension}"
            // A name that clashes with an existing entry is replaced by a unique one before
            // writing.
            if (FileCloudUtils.containsFileName(entries, fileName)){
                // getUniqueFileName receives the same entries, so the replacement is chosen
                // against the same list that found the clash.
                fileName = FileUtils.getUniqueFileName(entries, fileName)
            }
            // writeScanFile finishes before dismiss runs, so an exception thrown there leaves the
            // dialog open.
            writeScanFile(context, fileName)
            scanFileInfoDialog.dismiss()
        }
        scanFileInfoDialog.show()
    }

    /**
     * Requires at least one page in AppState.scanPages, since index 0 is read unconditionally, and
     * a context that is a ServerActivity, since both outcomes cast to it.
     */
    private fun writeScanFile(context: Context, fileName: String) {
        // Output goes next to the first page's enhanced image. JPG renames only that first page,
        // while PDF combines every page at A4 size.
        val tempPage = AppState.getInstance().scanPages[0]

        // No separator is added here, so the string returned by getParentPath is used as the
        // directory prefix exactly as given.
        val destination = FileUtils.getParentPath(tempPage.enhancedImage.getAbsolutePath(context)) + fileName

        if (fileName.endsWith(".jpg")) {
            // This is a move, not a copy: once it succeeds, the first page's enhanced image is no
            // longer at its old path.
            File(tempPage.enhancedImage.getAbsolutePath(context)).renameTo(File(destination))
        } else {
            val pages = ArrayList<PDFPage>()
            for (resultItem in AppState.getInstance().scanPages) {
                // Every page is given the same pageSizeA4, whatever the image's own proportions.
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
            // The target folder is read from currentStack when OK is pressed, not when the dialog
            // was opened.
            TransferManager.uploadFiles((context as Activity),
                    AppState.getInstance().serverUrl, (context as ServerActivity).currentStack.peek(), listOf(destination))
        } else {
            (context as ServerActivity).showSnackbar(context.getString(R.string.scan_rename_fail), 3)
        }
    }

}
