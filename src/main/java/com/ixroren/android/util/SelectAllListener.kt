package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener

internal class SelectAllListener(private val dialog: d_2, private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * Dismisses the dialog before asking the listener to select all.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.selectAll()
    }
}
