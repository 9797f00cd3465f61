package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener

internal class DismissAndShowEmptyStateListener(
    private val dialog: d_2,
    private val listener: EntryActionListener,
) : View.OnClickListener {
    /**
     * Closes the dialog, then asks the listener to show the empty state.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.showEmptyState()
    }

}
