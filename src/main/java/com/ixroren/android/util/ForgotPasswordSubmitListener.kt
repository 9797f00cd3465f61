package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.EditText
import c.a.a.d_2
import com.ixroren.android.ViewIds

internal class RenameInputListener(
    private val dialog: d_2,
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
