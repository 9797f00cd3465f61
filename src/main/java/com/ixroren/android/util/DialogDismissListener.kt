package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

internal class DialogDismissListener(private val dialog: d_2) : View.OnClickListener {

    /**
     * Only dismisses the dialog. No callback runs, so closing has no other effect.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
