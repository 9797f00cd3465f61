package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

internal class DialogDismissSecondListener(private val dialog: d_2) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Closes the dialog and does nothing else on click.
        dialog.dismiss()
    }
}
