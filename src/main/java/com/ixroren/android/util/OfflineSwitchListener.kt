/*
 * Relays the new checked state with the stored Entry to setEntryOffline. Any flip fires it,
 * including a setChecked made in code, so a switch's starting value must be set before this
 * listener is attached, or the dialog would close at once.
 */
package com.ixroren.android.util

import android.widget.CompoundButton
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class OfflineSwitchListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val listener: EntryActionListener,
    isReadOnly: Boolean,
    isOffline: Boolean,
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Fires on every check change, so unchecking also closes the dialog after passing false.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, checked: Boolean) {
        listener.setEntryOffline(entry, checked)
        dialog.dismiss()
    }
}
