/*
 * Favourite handler that passes its stored Entry to EntryActionListener.toggleFavorite. No target
 * state is passed, so the listener decides whether to add or remove. Its primary constructor has
 * no Context, the reverse of CopyDirectLinkListener's layout.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class ToggleFavoriteListener(private val dialog: MaterialDialog, private val entry: Entry, private val listener: EntryActionListener,
                                 isReadOnly: Boolean, isOffline: Boolean) : View.OnClickListener {

    /**
     * Overload matching the Context-first, listener-last order of the other entry handlers; the
     * Context is dropped.
     */
    constructor(dialog: MaterialDialog, entry: Entry, context: Context?, isReadOnly: Boolean, isOffline: Boolean,
                listener: EntryActionListener) : this(dialog, entry, listener, isReadOnly, isOffline)

    /**
     * The entry's favourite is toggled before the dialog is dismissed. The dialog closes on every click.
     */
    override fun onClick(v: View?) {
        listener.toggleFavorite(entry)
        dialog.dismiss()
    }
}
