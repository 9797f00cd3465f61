/*
 * Send handler that passes its stored Entry to EntryActionListener.sendEntry. Only dialog, entry
 * and listener are kept, and unlike CopyDirectLinkListener it has no overload without a Context,
 * which here must be non-null.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class SendFileListener(private val dialog: MaterialDialog, private val entry: Entry, context: Context,
                                   isReadOnly: Boolean, isOffline: Boolean,
                                   private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * sendEntry receives the entry before the dialog is dismissed. The dialog closes on every
     * click.
     */
    override fun onClick(v: View?) {
        listener.sendEntry(entry)
        dialog.dismiss()
    }
}
