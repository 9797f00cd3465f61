/*
 * Share handler that passes the Entry captured at construction to EntryActionListener.shareEntry.
 * Unlike CopyDirectLinkListener and FileDownloadListener, it has a single constructor and its
 * Context parameter is non-null.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class FileShareListener(private val dialog: MaterialDialog, private val entry: Entry, context: Context,
                                       isReadOnly: Boolean, isOffline: Boolean,
                                       private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * Unlike the other entry-menu rows, this dismisses the dialog before shareEntry is called with
     * the entry.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.shareEntry(entry)
    }
}
