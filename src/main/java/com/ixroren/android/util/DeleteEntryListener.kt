/*
 * Handles a click on a dialog's delete option by passing its entry to the entry action listener.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class DeleteEntryListener(private val dialog: MaterialDialog, private val entry: Entry, private val listener: EntryActionListener,
                                   isReadOnly: Boolean, isOffline: Boolean) : View.OnClickListener {

    /**
     * Takes its arguments in a different order for callers that also hold a context, which is not
     * passed on to the primary constructor.
     */
    constructor(dialog: MaterialDialog, entry: Entry, context: Context?, isReadOnly: Boolean, isOffline: Boolean,
                listener: EntryActionListener) : this(dialog, entry, listener, isReadOnly, isOffline)

    override fun onClick(v: View?) {
        // The delete request is sent before the dialog is dismissed.
        listener.deleteEntry(entry)
        dialog.dismiss()
    }
}
