package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class DeleteEntryListener(private val dialog: d_2, private val entry: Entry, private val listener: EntryActionListener,
                                   moveAllowed: Boolean, webShareAllowed: Boolean) : View.OnClickListener {

    /**
     * The delete request goes to the listener first, and then the dialog closes on every click.
     */
    override fun onClick(v: View?) {
        listener.deleteEntry(entry)
        dialog.dismiss()
    }
}
