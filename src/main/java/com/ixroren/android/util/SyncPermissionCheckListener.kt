/*
 * Reacts to one checkbox in the share-permission dialog and reports all four boxes to the listener
 * as download, upload, share and sync. Checking the box forces download and upload on, and
 * clearing it changes nothing else. It mirrors the download and upload listeners, which clear
 * share and sync when their box is cleared, so together they keep the four grants consistent.
 */
package com.ixroren.android.util

import android.widget.CheckBox
import android.widget.CompoundButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.R.id as ViewIds

internal class SyncPermissionCheckListener(
        private val dialog: MaterialDialog, inputValue: String,
        canDownload: Boolean,
        canUpload: Boolean,
        canShare: Boolean,
        canSync: Boolean,
        showUploadAndSync: Boolean,
        isGroup: Boolean,
        private val listener: (Boolean, Boolean, Boolean, Boolean) -> Unit)
    : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Checking this option also turns on download and upload
        if (isChecked) {
            // Setting isChecked only notifies those boxes' own change listeners when their state
            // actually flips.
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked = true
            // If the download and upload boxes carry their own change listeners, those fire first
            // with in-between states; this call comes last and carries the final state. For
            // example, checking with download and upload clear reports true, true, then the
            // current share and sync.
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked = true
        }
        // All four states are read after the forced checks, so download and upload are reported as
        // true whenever isChecked is true.
        listener.invoke(
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
