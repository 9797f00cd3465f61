/*
 * Submit handler for the note dialog. It reads and trims the input field and offers the text to
 * createNote, so a rejected or empty name leaves the dialog open.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.EntryListener

internal class WriteNoteSubmitListener(private val dialog: MaterialDialog, context: Context,
                                             private val listener: EntryListener) : View.OnClickListener {

    override fun onClick(v: View?) {
        val editText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        // Trimming turns "  " into an empty string that never reaches createNote, and sends " a "
        // as "a".
        val name = editText.text.toString().trim()

        // createNote is consulted only for non-blank trimmed input. The dialog closes only when it
        // returns true, and no other callback runs.
        if (name.isNotBlank() && listener.createNote(name)) {
            dialog.dismiss()
        }
    }
}
