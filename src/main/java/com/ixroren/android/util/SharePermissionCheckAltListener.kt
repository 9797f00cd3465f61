package com.ixroren.android.util

import android.widget.CheckBox
import android.widget.CompoundButton
import c.a.a.d_2
import c.a.a.q.a
import com.ixroren.android.ViewIds

internal class SharePermissionCheckAltListener(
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
            // Setting isChecked only notifies those boxes' own change listeners when their state
            // actually flips.
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked = true
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked = true
        }
        // All four states are read after the forced checks, so download and upload are reported as
        // true whenever isChecked is true.
        listener.invoke(
                a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
                a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
                a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
                a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
