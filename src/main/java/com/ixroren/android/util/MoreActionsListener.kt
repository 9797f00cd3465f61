/*
 * Holds no Entry, so openMoreActions is called with no arguments, and whatever the extra actions
 * apply to must already be known to the listener.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener

internal class MoreActionsListener(
    private val dialog: MaterialDialog,
    private val listener: EntryActionListener,
) : View.OnClickListener {
    /**
     * Closes the dialog, then asks the listener to open the more actions.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.openMoreActions()
    }

}
