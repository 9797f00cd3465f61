package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

/**
 * Click handler whose only effect is dismissing the given dialog.
 */
internal class CloseDialogListener(private val dialog: d_2) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
