package com.ixroren.android.util

import android.view.View
import android.widget.EditText
import c.a.a.d_2
import c.a.a.q.a
import com.ixroren.android.ViewIds

internal class CodeInputSubmitListener(private val dialog: d_2, isProtected: Boolean,
                                       private val listener: (String) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        val editText = a.c(dialog).findViewById<EditText>(ViewIds.dca_code_input)
        val code = editText.text.toString().trim()

        // A blank or whitespace-only code keeps the dialog open. The listener receives only the
        // trimmed code.
        if (code.isNotBlank()) {
            dialog.dismiss()
            listener.invoke(code)
        }
    }
}
