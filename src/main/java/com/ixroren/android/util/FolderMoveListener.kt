/*
 * Move handler that hands its Entry to EntryActionListener.moveEntry. Unlike most handlers here it
 * is public rather than internal, so code outside this module can construct it.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.retrofit.model.Entry

class FolderMoveListener(private val dialog: MaterialDialog, private val entry: Entry, private val listener: com.ixroren.android.listener.EntryActionListener, isReadOnly: Boolean, isOffline: Boolean): View.OnClickListener{

    /**
     * This option starts a move of the entry, then dismisses the dialog.
     */
    override fun onClick(v: View?) {
        listener.moveEntry(entry)
        dialog.dismiss()
    }
}
