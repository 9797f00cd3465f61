package com.ixroren.android.util

import android.content.Context
import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class ShowEntryMenuListener(private val dialog: d_2, private val entry: Entry, context: Context,
                                     sortAllowed: Boolean, reminderAllowed: Boolean,
                                     private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * The entry menu is requested before this dialog is dismissed. The dismissal follows on every
     * click.
     */
    override fun onClick(v: View?) {
        listener.showEntryMenu(entry)
        dialog.dismiss()
    }
}
