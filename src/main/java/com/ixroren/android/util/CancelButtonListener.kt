package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

/**
 * Click handler that only dismisses the given dialog.
 */
internal class CancelButtonListener(private val dialog: d_2) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
