package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

internal class CheckFalseListener(
    private val dialog: d_2,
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
