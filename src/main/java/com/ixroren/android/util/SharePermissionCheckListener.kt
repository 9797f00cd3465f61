/*
 * Keeps the share permission checkboxes in a dialog consistent as the watched checkbox changes.
 * After each change it reads the download, upload, share and sync checkboxes from the custom view
 * and passes their states, in that order, to the callback.
 */
package com.ixroren.android.util

import android.widget.CheckBox
import android.widget.CompoundButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.R.id as ViewIds

internal class SharePermissionCheckListener(
        private val dialog: MaterialDialog, inputValue: String,
        canDownload: Boolean,
        canUpload: Boolean,
        canShare: Boolean,
        canSync: Boolean,
        showUploadAndSync: Boolean,
        isGroup: Boolean,
        private val listener: (Boolean, Boolean, Boolean, Boolean) -> Unit)
    : CompoundButton.OnCheckedChangeListener {

    /**
     * Unchecking never clears download or upload. Only checking forces them on.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Checking this option also turns on download and upload
        if (isChecked) {
            // Setting these checkboxes programmatically can fire their own change listeners if any
            // are attached, before the callback below runs.
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked = true
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked = true
        }
        // The states are read after the forced updates, so checking the watched box reports
        // download and upload as true no matter what they were before.
        listener.invoke(
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
