package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class ShowEntryMenuListener(
    private val dialog: d_2,
    private val entry: Entry,
    private val listener: EntryActionListener,
    canCopy: Boolean,
    canDownload: Boolean,
) : View.OnClickListener {
    /**
     * A click asks the listener to show this entry's menu, then closes the dialog.
     */
    override fun onClick(v: View?) {
        listener.showEntryMenu(entry)
        dialog.dismiss()
    }
}
