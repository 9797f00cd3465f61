package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class OpenEntryListener(private val dialog: d_2, private val entry: Entry, private val listener: EntryActionListener,
                                 copyAllowed: Boolean, shareAllowed: Boolean) : View.OnClickListener {

    /**
     * The entry is opened before the dialog is dismissed. The dialog closes on every click.
     */
    override fun onClick(v: View?) {
        listener.openEntry(entry)
        dialog.dismiss()
    }
}
