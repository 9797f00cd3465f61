package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class EntryActionTwoListener(
    private val dialog: d_2,
    private val entry: Entry,
    private val listener: EntryActionListener,
    canMoveEntry: Boolean,
    canDeleteEntry: Boolean,
) : View.OnClickListener {
    /**
     * A click requests metadata editing for this entry, then closes the dialog.
     */
    override fun onClick(v: View?) {
        listener.editMetadata(entry)
        dialog.dismiss()
    }
}
