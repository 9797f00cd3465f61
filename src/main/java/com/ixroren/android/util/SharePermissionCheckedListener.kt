package com.ixroren.android.util

import android.widget.CheckBox
import android.widget.CompoundButton
import c.a.a.d_2
import c.a.a.q.a
import com.ixroren.android.ViewIds

/**
 * When a box is unchecked, share and sync are cleared too. The callback then receives download,
 * upload, share and sync, read back from the dialog in that order.
 */
class SharePermissionCheckedListener(private val dialog: d_2, private val callback:(Boolean, Boolean, Boolean, Boolean)->Unit): CompoundButton.OnCheckedChangeListener{

    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        if (!checked){
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked = false
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked = false
        }
        callback.invoke(a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
                a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
                a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
                a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked)
    }
}
