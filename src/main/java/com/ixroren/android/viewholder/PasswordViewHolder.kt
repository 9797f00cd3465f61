/*
 * Shows a password in a recycler row and reports each edit to the ShareListener. bindPassword
 * fills the text field, may move focus to its layout, then attaches a watcher that forwards the
 * whole current text through onPasswordChanged.
 */
package com.ixroren.android.viewholder

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R.id.passwordEditText
import com.ixroren.android.R.id.passwordLayout
import com.ixroren.android.listener.ShareListener
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class PasswordViewHolder(private val view: View, val callback: ShareListener): RecyclerView.ViewHolder(view) {

    fun bindPassword(password: String) {

        view.findViewById<TextInputEditText>(passwordEditText).setText(password)

        // Focus is requested only when the password is not blank; otherwise focus is
        // left where it is.
        if (!password.isBlank()) {
            view.findViewById<TextInputLayout>(passwordLayout).requestFocus()
        }

        // The watcher is added after the text is set, so this call's own watcher does not report
        // the initial value; each call adds one more watcher to the same field.
        view.findViewById<TextInputEditText>(passwordEditText).addTextChangedListener(object: TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // A null Editable is sent as an empty string.
                callback.onPasswordChanged(s?.toString()?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }
}
