/*
 * Click handler for moving an entry: it passes the captured entry to the EntryActionListener's
 * moveEntry and then dismisses the dialog.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class MoveEntryListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    context: Context?,
    isReadOnly: Boolean,
    isOffline: Boolean,
    private val listener: EntryActionListener,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The move request comes before dismissal, so if moveEntry throws, the dialog stays open.
        listener.moveEntry(entry)
        dialog.dismiss()
    }
}
