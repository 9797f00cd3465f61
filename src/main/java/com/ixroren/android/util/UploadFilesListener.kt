/*
 * Upload option handler holding no Entry. It closes the dialog and calls chooseFilesToUpload with
 * no arguments, so where files go is left to the listener.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener

internal class UploadFilesListener(private val dialog: MaterialDialog, private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * Dismisses first, then asks the listener to choose files to upload.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.chooseFilesToUpload()
    }
}
