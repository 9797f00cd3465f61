/*
 * Submit handler that passes the dialog's trimmed input to a plain Kotlin function rather than a
 * listener interface; the dialog is dismissed before that function runs.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.R.id as ViewIds

internal class DcaRequestSubmitListener(private val dialog: MaterialDialog, context: Context,
                                      private val listener: (String) -> Unit) : View.OnClickListener {

    override fun onClick(v: View?) {
        val editText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        // For example " abc " is passed on as "abc"; text of only whitespace trims to empty and
        // fails the check below.
        val name = editText.text.toString().trim()

        // Trimmed input must be non-blank. Otherwise the click is ignored and the dialog stays
        // open.
        if (name.isNotBlank()) {
            dialog.dismiss()
            listener.invoke(name)
        }
    }
}
