package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryListener

internal class DismissAndSyncListener(
    private val dialog: d_2,
    private val listener: EntryListener,
) : View.OnClickListener {

    /**
     * Closes the dialog, then notifies the listener through onDismiss.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.onDismiss()
    }

}
