package com.ixroren.android.util

import android.content.Context
import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class ShowEntryInfoListener(
    private val dialog: d_2,
    private val entry: Entry,
    context: Context?,
    inSyncFolder: Boolean,
    externalDrive: Boolean,
    private val listener: EntryActionListener,
) : View.OnClickListener {
    /**
     * A click asks the listener to show this entry's info, then closes the dialog.
     */
    override fun onClick(v: View?) {
        listener.showEntryInfo(entry)
        dialog.dismiss()
    }
}
