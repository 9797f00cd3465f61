package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

internal class CheckTrueListener(
    private val dialog: d_2,
    private val callback: (Boolean) -> Unit,
) : View.OnClickListener {
    /**
     * Closes the dialog, then reports true; CheckFalseListener reports false.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        callback(true)
    }
}
