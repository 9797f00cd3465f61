package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

internal class DismissAndRunListener(
    private val dialog: d_2,
    private val action: () -> Unit,
) : View.OnClickListener {
    /**
     * The action runs only after the dialog has been dismissed.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        action()
    }
}
