package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.retrofit.model.Entry

class EntryOptionClickListener(private val dialog: d_2, private val entry: Entry, private val listener: com.ixroren.android.listener.EntryActionListener): View.OnClickListener{

    /**
     * This option starts a move of the entry, then dismisses the dialog.
     */
    override fun onClick(v: View?) {
        listener.moveEntry(entry)
        dialog.dismiss()
    }
}
