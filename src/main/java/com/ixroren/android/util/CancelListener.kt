package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryListener

internal class CancelListener(private val dialog: d_2, private val listener: EntryListener) : View.OnClickListener {

    /**
     * Dismisses before calling onCancel, so the dialog is already closing when it runs.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.onCancel()
    }
}
