/*
 * Keeps a share-permission dialog's checkboxes in line and reports them. Whenever a watched box
 * changes and the change is an uncheck, the view box is forced back on. The listener then reads
 * the download, upload, share and sync boxes from the dialog's custom view and hands them to
 * onConfirm. It reads the boxes afresh on every call and keeps no copy of their state. Only the
 * dialog and the callback are held: the boxes themselves live in the dialog.
 */
package com.ixroren.android.util

import android.widget.CheckBox
import android.widget.CompoundButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.R.id as ViewIds

internal class ViewPermissionCheckListener(
    private val dialog: MaterialDialog,
    inputValue: String,
    canDownload: Boolean,
    canUpload: Boolean,
    canShare: Boolean,
    canSync: Boolean,
    showUploadAndSync: Boolean,
    isGroup: Boolean,
    private val onConfirm: (Boolean, Boolean, Boolean, Boolean) -> Unit,
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Called on every change; the callback always gets all four current box states, not only the
     * toggled one.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Turning a permission off keeps the view permission on
        if (!isChecked) {
            val checkboxView = dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_view)
            // If this listener also watches the view box, this assignment fires onCheckedChanged
            // again with isChecked true. That call only re-reads and reports once more, and it
            // takes no uncheck branch, so it does not loop.
            checkboxView.isChecked = true
        }
        // Read after the adjustment above, so each report reflects the boxes as they now stand.
        val hasDownloadAccess =
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked
        val hasUploadAccess =
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked
        val hasShareAccess =
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked
        val hasSyncAccess =
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        // Order is download, upload, share, sync; the view box state is never passed on.
        onConfirm(
            hasDownloadAccess,
            hasUploadAccess,
            hasShareAccess,
            hasSyncAccess,
        )
    }
}
