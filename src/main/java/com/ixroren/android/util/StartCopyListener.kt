/*
 * Copy handler that requests copyEntry for the Entry fixed at construction. Because dismiss runs
 * only after copyEntry returns, an exception there leaves the dialog open.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class StartCopyListener(private val dialog: MaterialDialog, private val entry: Entry, context: Context?,
                                    isReadOnly: Boolean, isOffline: Boolean,
                                    private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * Takes listener before the flags and passes null for context to the primary constructor, the
     * same overload shape as CopyDirectLinkListener.
     */
    constructor(dialog: MaterialDialog, entry: Entry, listener: EntryActionListener, isReadOnly: Boolean,
                isOffline: Boolean) : this(dialog, entry, null, isReadOnly, isOffline, listener)

    /**
     * A copy of the entry is requested before the dismiss.
     */
    override fun onClick(v: View?) {
        listener.copyEntry(entry)
        dialog.dismiss()
    }
}
