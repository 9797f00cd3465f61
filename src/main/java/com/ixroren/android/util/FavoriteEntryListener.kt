package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class FavoriteEntryListener(private val dialog: MaterialDialog, private val entry: Entry, context: Context?,
                                     saveAllowed: Boolean, sortAllowed: Boolean,
                                     private val listener: EntryActionListener) : View.OnClickListener {

    constructor(dialog: MaterialDialog, entry: Entry, listener: EntryActionListener, inSyncFolder: Boolean,
                externalDrive: Boolean) : this(dialog, entry, null, inSyncFolder, externalDrive, listener)

    /**
     * The entry is passed to copyEntryLink first, and then the dialog is dismissed on every click.
     */
    override fun onClick(v: View?) {
        listener.copyEntryLink(entry)
        dialog.dismiss()
    }
}
