package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class PreviewEntryListener(private val dialog: MaterialDialog, private val entry: Entry, context: Context?,
                                    previewAllowed: Boolean, shareAllowed: Boolean,
                                    private val listener: EntryActionListener) : View.OnClickListener {

    constructor(dialog: MaterialDialog, entry: Entry, listener: EntryActionListener, inSyncFolder: Boolean,
                externalDrive: Boolean) : this(dialog, entry, null, inSyncFolder, externalDrive, listener)

    /**
     * Preview is requested with the entry before the dialog closes. The dialog is dismissed on
     * every click.
     */
    override fun onClick(v: View?) {
        listener.downloadEntry(entry)
        dialog.dismiss()
    }
}
