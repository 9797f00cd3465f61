package com.ixroren.android.util

import android.content.Context
import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

/**
 * A click asks the listener to open this entry, then closes the dialog.
 */
internal class OpenEntryListener(
    private val dialog: d_2,
    private val entry: Entry,
    context: Context?,
    inSyncFolder: Boolean,
    externalDrive: Boolean,
    private val listener: EntryActionListener,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        listener.openEntry(entry)
        dialog.dismiss()
    }
}
