/*
 * Click handler that routes its stored Entry to EntryActionListener.editEntry. It has one
 * constructor with a non-null Context, unlike the handlers that add a context-free overload;
 * context and both flags are not stored.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class OpenWithListener(private val dialog: MaterialDialog, private val entry: Entry, context: Context,
                                 isReadOnly: Boolean, isOffline: Boolean,
                                 private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * The entry is passed to editEntry before the dialog is dismissed on every click.
     */
    override fun onClick(v: View?) {
        listener.editEntry(entry)
        dialog.dismiss()
    }
}
