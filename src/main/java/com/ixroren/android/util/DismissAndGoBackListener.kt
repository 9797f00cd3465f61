package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener

internal class DismissAndGoBackListener(
    private val dialog: d_2,
    private val listener: EntryActionListener,
) : View.OnClickListener {
    /**
     * Dismisses first, so the dialog is gone before back navigation runs.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.onBackPressed2()
    }
}
