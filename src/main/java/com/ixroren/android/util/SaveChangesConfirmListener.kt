/*
 * Sharing the (Boolean) -> Unit type with SaveChangesCancelListener lets a single function serve
 * as the callback for both buttons and branch on the value.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class SaveChangesConfirmListener(
    private val dialog: MaterialDialog,
    private val callback: (Boolean) -> Unit,
) : View.OnClickListener {
    /**
     * Closes the dialog, then reports true; SaveChangesCancelListener reports false.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        callback(true)
    }
}
