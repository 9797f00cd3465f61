/*
 * Click handler that closes the current dialog, then hands control to the entry action listener's
 * writeNote. It keeps no state of its own.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener

internal class WriteNoteListener(private val dialog: MaterialDialog, private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * The dialog is dismissed before the note is requested.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.writeNote()
    }
}
