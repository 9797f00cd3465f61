package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.RadioButton
import c.a.a.d_2
import c.a.a.q.a
import com.ixroren.android.ViewIds
import com.ixroren.android.listener.EntryListener

internal class SyncTypeConfirmListener(
    private val dialog: d_2,
    context: Context,
    private val folder: String,
    private val listener: EntryListener,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
        // The button is looked up after the dialog is dismissed.
        val radiobuttonTwoWaySync = a.c(dialog)
            .findViewById<RadioButton>(ViewIds.sync_type_dialog_two_way_button)
        // Reports true only when the two-way button is checked.
        listener.onFolderChanged(
            folder,
            radiobuttonTwoWaySync.isChecked,
        )
    }

}
