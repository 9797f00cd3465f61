package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

/**
 * A click asks the listener to rename this entry, then closes the dialog.
 */
internal class RenameEntryListener(
    private val dialog: d_2,
    private val entry: Entry,
    private val listener: EntryActionListener,
    canMoveEntry: Boolean,
    canDeleteEntry: Boolean,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        listener.renameEntry(entry)
        dialog.dismiss()
    }
}
