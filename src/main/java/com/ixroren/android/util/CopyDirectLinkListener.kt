/*
 * Click handler that forwards the Entry fixed at construction to
 * EntryActionListener.copyEntryLink. Only dialog, entry and listener are kept as properties;
 * context, isReadOnly and isOffline are taken but not stored.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class CopyDirectLinkListener(private val dialog: MaterialDialog, private val entry: Entry, context: Context?,
                                     isReadOnly: Boolean, isOffline: Boolean,
                                     private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * Overload without a Context: it takes listener before the flags and calls the primary
     * constructor with null for context and listener moved last.
     */
    constructor(dialog: MaterialDialog, entry: Entry, listener: EntryActionListener, isReadOnly: Boolean,
                isOffline: Boolean) : this(dialog, entry, null, isReadOnly, isOffline, listener)

    /**
     * The entry is passed to copyEntryLink first, and then the dialog is dismissed on every click.
     */
    override fun onClick(v: View?) {
        listener.copyEntryLink(entry)
        dialog.dismiss()
    }
}
