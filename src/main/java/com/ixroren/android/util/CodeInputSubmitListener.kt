/*
 * Handles a click that submits the dialog's trimmed code input, giving the same result as the
 * keyboard done path.
 */
package com.ixroren.android.util

import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.R.id as ViewIds

internal class CodeInputSubmitListener(private val dialog: MaterialDialog, isDcaFlow: Boolean,
                                       private val listener: (String) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        val editText = dialog.getCustomView().findViewById<EditText>(ViewIds.dca_code_input)
        val code = editText.text.toString().trim()

        // Blank input leaves the dialog open and never calls the callback, so it only ever
        // receives non-empty strings.
        if (code.isNotBlank()) {
            dialog.dismiss()
            listener.invoke(code)
        }
    }
}
