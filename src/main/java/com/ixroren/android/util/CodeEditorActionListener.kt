package com.ixroren.android.util

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import c.a.a.d_2
import c.a.a.q.a
import com.ixroren.android.ViewIds

internal class CodeEditorActionListener(private val dialog: d_2, secret: Boolean,
                                        private val listener: (String) -> Unit) : TextView.OnEditorActionListener {
    
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the IME Done action is handled. Returning false for other actions leaves them to
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            val editText = a.c(dialog).findViewById<EditText>(ViewIds.dca_code_input)
            val code = editText.text.toString().trim()

            if (code.isNotBlank()) {
                dialog.dismiss()
                listener.invoke(code)
            }
            // Done is consumed even when the code is blank, so the dialog stays open.
            return true
        }
        return false
    }
}
