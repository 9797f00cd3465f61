package com.ixroren.android.util

import android.content.Context
import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class EditMetadataListener(private val dialog: d_2, private val entry: Entry, context: Context,
                                    updateAllowed: Boolean, resetAllowed: Boolean,
                                    private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * Metadata editing for the entry is requested before the dismiss. EditMetadataAltListener does
     * the reverse order.
     */
    override fun onClick(v: View?) {
        listener.editMetadata(entry)
        dialog.dismiss()
    }
}
