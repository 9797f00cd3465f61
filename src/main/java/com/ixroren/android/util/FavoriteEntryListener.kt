package com.ixroren.android.util

import android.content.Context
import android.view.View
import c.a.a.d_2
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class FavoriteEntryListener(private val dialog: d_2, private val entry: Entry, context: Context,
                                     saveAllowed: Boolean, sortAllowed: Boolean,
                                     private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * The entry is passed to favoriteEntry first, and then the dialog is dismissed on every click.
     */
    override fun onClick(v: View?) {
        listener.favoriteEntry(entry)
        dialog.dismiss()
    }
}
