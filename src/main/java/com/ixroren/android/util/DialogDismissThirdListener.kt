package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

internal class DialogDismissThirdListener(private val dialog: d_2) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Dismiss only. No callback is invoked from this button.
        dialog.dismiss()
    }
}
