package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

internal class DialogDismissFourthListener(private val dialog: d_2) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Only closes the dialog. No listener is notified on click.
        dialog.dismiss()
    }
}
