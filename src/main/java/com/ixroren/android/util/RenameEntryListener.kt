package com.ixroren.android.util

import android.content.Context
import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class RenameEntryListener(private val dialog: d_2, private val entry: Entry, context: Context,
                                   renameAllowed: Boolean, unlockAllowed: Boolean,
                                   private val listener: EntryActionListener)
    : View.OnClickListener {

    /**
     * The listener gets the entry before the dialog is dismissed. The dismissal happens on every
     * click.
     */
    override fun onClick(v: View?) {
        listener.renameEntry(entry)
        dialog.dismiss()
    }
}
