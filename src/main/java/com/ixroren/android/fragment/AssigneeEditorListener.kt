/*
 * Handles the keyboard send action of the add-assignee field in the sheet that
 * ShareFragment.onAddUserClicked builds, and passes a non-blank entry to the fragment as a new
 * user.
 */
package com.ixroren.android.fragment

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.R.id as ViewIds

internal class AssigneeEditorListener(
    private val dialog: MaterialDialog,
    private val fragment: ShareFragment
) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        val inputField = dialog.getCustomView().findViewById<EditText>(ViewIds.shareAddAssigneeDialogText)
        val input = inputField.text.toString()
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            if (!input.isBlank()) {
                // Passing false makes onUserAdded also send the invitation email. Returning true
                // consumes the action, while any other case lets default handling run.
                fragment.onUserAdded(input, false)

                return true
            }
        }

        return false
    }
}
