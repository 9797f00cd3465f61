/*
 * Submits the code typed into a dialog's code input field when the keyboard's done action fires.
 * On a non-blank entry it dismisses the dialog first and then passes the trimmed text to the
 * callback.
 */
package com.ixroren.android.util

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.R.id as ViewIds

internal class CodeEditorActionListener(private val dialog: MaterialDialog, isDcaFlow: Boolean,
                                        private val listener: (String) -> Unit) : TextView.OnEditorActionListener {
    
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the done action is consumed, and it returns true even for blank input, so the
        // dialog stays open. Other actions return false and keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            val editText = dialog.getCustomView().findViewById<EditText>(ViewIds.dca_code_input)
            val code = editText.text.toString().trim()

            // Trimming first means input such as "  " becomes empty and is ignored.
            if (code.isNotBlank()) {
                dialog.dismiss()
                listener.invoke(code)
            }
            return true
        }
        return false
    }
}
