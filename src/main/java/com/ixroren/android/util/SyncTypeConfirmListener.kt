/*
 * Confirms the sync-type dialog: on click it dismisses the dialog, reads whether the two-way radio
 * button is checked, and reports the folder with that flag to the EntryListener. The flag is true
 * only for two-way; any other state, including no choice, is sent as false.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.RadioButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.EntryListener

internal class SyncTypeConfirmListener(
    private val dialog: MaterialDialog,
    context: Context,
    private val folder: String,
    private val listener: EntryListener,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
        // The custom view is read after dismiss(), so the button's state must still be readable
        // from the dismissed dialog.
        val radiobuttonTwoWaySync = dialog.getCustomView()
            .findViewById<RadioButton>(ViewIds.sync_type_dialog_two_way_button)
        listener.onSyncModeChosen(
            folder,
            radiobuttonTwoWaySync.isChecked,
        )
    }

}
