/*
 * Rename submit handler: the new name is read from dialog_input at click time and passed to
 * EntryListener.onRenameEntered after the dialog closes. originalName is not compared here, so
 * submitting the unchanged name still reaches onRenameEntered.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.EntryListener

internal class RenameSubmitListener(private val dialog: MaterialDialog, context: Context, originalName: String,
                                   private val listener: EntryListener) : View.OnClickListener {

    override fun onClick(v: View?) {
        val editText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        val name = editText.text.toString().trim()

        // The rename runs only for non-blank input, with surrounding whitespace trimmed. Otherwise
        // the dialog stays open for editing.
        if (name.isNotBlank()) {
            dialog.dismiss()
            listener.onRenameEntered(name)
        }
    }
}
