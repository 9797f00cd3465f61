package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

/**
 * Click handler that only dismisses the given dialog.
 */
internal class ExitDialogListener(private val dialog: d_2) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
