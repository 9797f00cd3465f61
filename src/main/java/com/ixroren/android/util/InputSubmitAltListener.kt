package com.ixroren.android.util

import android.content.Context
import android.view.View
import android.widget.EditText
import c.a.a.d_2
import com.ixroren.android.ViewIds

internal class InputSubmitAltListener(private val dialog: d_2, context: Context,
                                      private val listener: (String) -> Unit) : View.OnClickListener {

    override fun onClick(v: View?) {
        val editText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        val name = editText.text.toString().trim()

        // Trimmed input must be non-blank. Otherwise the click is ignored and the dialog stays
        // open.
        if (name.isNotBlank()) {
            dialog.dismiss()
            listener.invoke(name)
        }
    }
}
