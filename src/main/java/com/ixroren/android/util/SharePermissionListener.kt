package com.ixroren.android.util

import android.widget.CheckBox
import android.widget.CompoundButton
import c.a.a.d_2
import c.a.a.q.a
import com.ixroren.android.ViewIds

internal class SharePermissionListener(
    private val dialog: d_2,
    folder: String,
    hasReadAccess: Boolean,
    hasUploadAccess: Boolean,
    hasModifyAccess: Boolean,
    hasChangeHashAccess: Boolean,
    hasDeleteAccess: Boolean,
    hasAdminAccess: Boolean,
    private val onConfirm: (Boolean, Boolean, Boolean, Boolean) -> Unit,
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Called on every change; the callback always gets all four current box states, not only the
     * toggled one.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Turning a permission off keeps the view permission on
        if (!isChecked) {
            val checkboxView = a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_view)
            checkboxView.isChecked = true
        }
        // Read after the adjustment above, so each report reflects the boxes as they now stand.
        val hasDownloadAccess =
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked
        val hasUploadAccess =
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked
        val hasShareAccess =
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked
        val hasSyncAccess =
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        // Order is download, upload, share, sync; the view box state is never passed on.
        onConfirm(
            hasDownloadAccess,
            hasUploadAccess,
            hasShareAccess,
            hasSyncAccess,
        )
    }
}
