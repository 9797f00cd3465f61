package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryListener
import com.ixroren.android.retrofit.model.Entry

internal class ShareEntryListener(
    private val dialog: d_2,
    private val listener: EntryListener,
    private val entry: Entry,
) : View.OnClickListener {
    /**
     * Closes the dialog before the chosen entry reaches the listener.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.onEntryChosen(entry)
    }

}
