/*
 * Click handler for viewing entry details: it passes the captured entry to the
 * EntryActionListener's viewEntryDetails, then dismisses the dialog.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class ShowEntryInfoListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    context: Context?,
    isReadOnly: Boolean,
    isOffline: Boolean,
    private val listener: EntryActionListener,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Called before dismissal, so if viewEntryDetails throws, the dialog is not dismissed.
        listener.viewEntryDetails(entry)
        dialog.dismiss()
    }
}
