/*
 * Colour-tag handler that hands its stored Entry to EntryActionListener.chooseColorTag. No colour
 * is passed, so picking one is left to the listener; context and the flags are not stored.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class ShowColorTagsListener(private val dialog: MaterialDialog, private val entry: Entry, context: Context?,
                                     isReadOnly: Boolean, isOffline: Boolean,
                                     private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * Overload for callers without a Context: listener comes before the flags here and moves last
     * in the call, with null filling the context slot.
     */
    constructor(dialog: MaterialDialog, entry: Entry, listener: EntryActionListener, isReadOnly: Boolean,
                isOffline: Boolean) : this(dialog, entry, null, isReadOnly, isOffline, listener)

    /**
     * The colour tag choice is requested before this dialog is dismissed. The dismissal follows on every
     * click.
     */
    override fun onClick(v: View?) {
        listener.chooseColorTag(entry)
        dialog.dismiss()
    }
}
