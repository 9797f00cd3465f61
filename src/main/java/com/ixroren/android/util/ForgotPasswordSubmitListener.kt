package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.R.id as ViewIds

internal class ForgotPasswordSubmitListener(
    private val dialog: MaterialDialog,
    context: Context,
    title: String,
    private val callback: (title: String) -> Unit,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val editText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        val title = editText.text.toString()
        // Surrounding whitespace is dropped, so "  notes " becomes "notes".
        val finalTitle = title.trim()
        // Blank input skips the callback and leaves the dialog open.
        if (!finalTitle.isBlank()) {
            dialog.dismiss()
            callback(finalTitle)
        }
    }

}
