/*
 * Dismisses the given dialog whenever the view it is attached to is clicked.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class CloseDialogListener(private val dialog: MaterialDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
