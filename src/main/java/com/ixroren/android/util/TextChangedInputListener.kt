package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.EditText
import c.a.a.d_2
import com.ixroren.android.ViewIds
import com.ixroren.android.listener.EntryListener

internal class TextChangedInputListener(private val dialog: d_2, context: Context,
                                        private val listener: EntryListener) : View.OnClickListener {

    override fun onClick(v: View?) {
        val editText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        val name = editText.text.toString().trim()

        // onTextChanged fires only on this click, not on each keystroke, and only with trimmed,
        // non-blank text. Blank input keeps the dialog open.
        if (name.isNotBlank()) {
            dialog.dismiss()
            listener.onTextChanged(name)
        }
    }
}
