package com.ixroren.android.util

import android.content.Context
import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class EditMetadataAltListener(private val dialog: d_2, private val entry: Entry, context: Context,
                                       reminderAllowed: Boolean, archiveAllowed: Boolean,
                                       private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * Unlike EditMetadataListener, this dismisses the dialog before editMetadata is called with
     * the entry.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.editMetadata(entry)
    }
}
