package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

/**
 * Closes the dialog first, then runs the action.
 */
internal class DismissAndInvokeListener(
    private val dialog: d_2,
    private val action: () -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        action()
    }
}
