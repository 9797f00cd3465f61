package com.ixroren.android.util

import android.widget.CheckBox
import android.widget.CompoundButton
import c.a.a.d_2
import c.a.a.q.a
import com.ixroren.android.ViewIds

internal class SharePermissionCheckListener(
        private val dialog: d_2, name: String,
        allowedToPreview: Boolean,
        allowedToDownload: Boolean,
        allowedToUpload: Boolean,
        allowedToDelete: Boolean,
        allowedToCreate: Boolean,
        allowedToUnshare: Boolean,
        private val listener: (Boolean, Boolean, Boolean, Boolean) -> Unit)
    : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Checking this option also turns on download and upload
        if (isChecked) {
            // Setting isChecked fires any change listener on those boxes, but only when their
            // state actually changes.
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked = true
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked = true
        }
        // The listener gets the current state of all four boxes, in the order download, upload,
        // share and sync. They are read after the forced checks above.
        listener.invoke(
                a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
                a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
                a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
                a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
