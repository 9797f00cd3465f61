/*
 * Handles a click on a dialog's cancel button by closing the dialog and then running the cancel
 * callback. The input callback is never called.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class DialogCancelInvokeListener(private val dialog: MaterialDialog, context: Context,
                                          private val listener: (String) -> Unit,
                                          private val cancel: () -> Unit) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
        cancel.invoke()
    }
}
