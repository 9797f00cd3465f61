package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.retrofit.model.Entry

class EntryDetailsClickListener(private val dialog: d_2, private val entry: Entry, private val listener: com.ixroren.android.listener.EntryActionListener): View.OnClickListener{
    /**
     * Hands the entry to the details action, then closes the dialog.
     */
    override fun onClick(v: View?) {
        listener.viewEntryDetails(entry)
        dialog.dismiss()
    }

}
