/*
 * Reads a dialog's name input field when its submit button is clicked. Only a non-blank name
 * closes the dialog and goes to the callback.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.R.id as ViewIds

internal class DialogInputSubmitListener(private val dialog: MaterialDialog, context: Context,
                                         private val listener: (String) -> Unit,
                                         private val cancel: () -> Unit) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The field is looked up on the dialog itself, not through getCustomView, so the id must
        // be reachable from the dialog's view tree.
        val editText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        val name = editText.text.toString().trim()

        // Whitespace-only names are ignored, which leaves the dialog open.
        if (name.isNotBlank()) {
            dialog.dismiss()
            listener.invoke(name)
        }
    }
}
