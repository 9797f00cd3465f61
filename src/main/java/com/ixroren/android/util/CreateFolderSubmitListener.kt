/*
 * Submit handler that reads the dialog_input EditText at click time, not when built, and passes
 * the trimmed text to EntryListener.onFolderNameEntered after dismissing.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.EntryListener

internal class CreateFolderSubmitListener(private val dialog: MaterialDialog, context: Context,
                                        private val listener: EntryListener) : View.OnClickListener {

    override fun onClick(v: View?) {
        val editText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        // Trimming comes before the blank check, so "  Docs " is sent as "Docs", while spaces
        // alone are rejected.
        val name = editText.text.toString().trim()

        // onFolderNameEntered fires only on this click, not on each keystroke, and only with trimmed,
        // non-blank text. Blank input keeps the dialog open.
        if (name.isNotBlank()) {
            dialog.dismiss()
            listener.onFolderNameEntered(name)
        }
    }
}
