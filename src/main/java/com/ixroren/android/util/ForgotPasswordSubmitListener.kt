/*
 * Submit handler that reads the dialog_input text at click time and hands the trimmed value to the
 * callback. The callback's parameter is named profile, yet it receives the typed text; the profile
 * constructor argument is neither stored nor passed on.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.R.id as ViewIds

internal class ForgotPasswordSubmitListener(
    private val dialog: MaterialDialog,
    context: Context,
    profile: String,
    private val callback: (profile: String) -> Unit,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val editText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        val text = editText.text.toString()
        // Surrounding whitespace is dropped, so "  notes " becomes "notes".
        val trimmedText = text.trim()
        // Blank input skips the callback and leaves the dialog open.
        if (!trimmedText.isBlank()) {
            dialog.dismiss()
            callback(trimmedText)
        }
    }

}
