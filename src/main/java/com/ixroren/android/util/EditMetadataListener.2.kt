package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class EditMetadataListener(
    private val dialog: d_2,
    private val entry: Entry,
    private val listener: EntryActionListener,
    inSyncFolder: Boolean,
    externalDrive: Boolean,
) : View.OnClickListener {
    /**
     * A click asks the listener to edit this entry's metadata, then closes the dialog.
     */
    override fun onClick(v: View?) {
        listener.editMetadata(entry)
        dialog.dismiss()
    }

}
