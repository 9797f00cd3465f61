/*
 * Confirm handler for deletion. The call carries no arguments, so whatever onDeleteConfirmed acts
 * on has to come from state the listener already holds.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryListener

internal class DeleteConfirmListener(
    private val dialog: MaterialDialog,
    private val listener: EntryListener,
) : View.OnClickListener {

    /**
     * Closes the dialog, then notifies the listener through onDeleteConfirmed.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.onDeleteConfirmed()
    }

}
