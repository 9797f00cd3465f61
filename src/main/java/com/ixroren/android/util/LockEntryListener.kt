package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class LockEntryListener(private val dialog: d_2, private val entry: Entry, private val listener: EntryActionListener,
                                 locked: Boolean, selectAllowed: Boolean) : View.OnClickListener {

    /**
     * The lock request is sent before the dismiss, and the dialog closes on every click.
     */
    override fun onClick(v: View?) {
        listener.lockEntry(entry)
        dialog.dismiss()
    }
}
