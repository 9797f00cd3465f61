/*
 * Negative button of a save-changes prompt. Its Boolean callback has the same type
 * SaveChangesConfirmListener uses, so one function can receive either answer.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class SaveChangesCancelListener(
    private val dialog: MaterialDialog,
    private val callback: (Boolean) -> Unit,
) : View.OnClickListener {
    /**
     * Closes the dialog, then reports false to the callback.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        callback(false)
    }
}
