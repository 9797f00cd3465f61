/*
 * Handles a click by dismissing the dialog first and then running the supplied action, so the
 * action runs after dismiss() returns.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class DismissAndInvokeListener(
    private val dialog: MaterialDialog,
    private val action: () -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        // If the action throws, the dialog has already been dismissed by the line above.
        action()
    }
}
