/*
 * Reacts to one checkbox in the share-permission dialog with the same body as
 * DownloadPermissionCheckListener. When the box is cleared, it clears share and sync and then
 * reports all four boxes. SyncPermissionCheckListener does the opposite, turning download and
 * upload on when its box is checked, so share and sync cannot stay checked after this box is
 * cleared. Only dialog and callback are stored.
 */
package com.ixroren.android.util

import android.widget.CheckBox
import android.widget.CompoundButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.R.id as ViewIds

class UploadPermissionCheckListener(private val dialog: MaterialDialog, inputValue: String, canDownload: Boolean, canUpload: Boolean, canShare: Boolean, canSync: Boolean, showUploadAndSync: Boolean, isGroup: Boolean, private val callback:(Boolean, Boolean, Boolean, Boolean)->Unit): CompoundButton.OnCheckedChangeListener{

    /**
     * When a box is unchecked, share and sync are cleared too. The callback then receives
     * download, upload, share and sync, read back from the dialog in that order.
     */
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        // These clears run any listeners on share and sync only if those boxes were checked, and
        // they run before the callback below.
        if (!checked){
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked = false
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked = false
        }
        // After a clear, share and sync are always reported as false, whatever they were before.
        callback.invoke(dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked)
    }
}
