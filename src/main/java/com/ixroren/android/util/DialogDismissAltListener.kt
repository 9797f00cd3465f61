package com.ixroren.android.util

import android.view.View
import c.a.a.d_2

internal class DialogDismissAltListener(private val dialog: d_2) : View.OnClickListener {

    /**
     * Closes the dialog without notifying any listener.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
