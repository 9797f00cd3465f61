package com.ixroren.android.util

import android.content.Context
import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class PreviewEntryListener(private val dialog: d_2, private val entry: Entry, context: Context,
                                    previewAllowed: Boolean, shareAllowed: Boolean,
                                    private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * Preview is requested with the entry before the dialog closes. The dialog is dismissed on
     * every click.
     */
    override fun onClick(v: View?) {
        listener.previewEntry(entry)
        dialog.dismiss()
    }
}
