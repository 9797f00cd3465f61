/*
 * Holds the Entry fixed at construction and hands it to EntryListener.onEntryChosen on click;
 * nothing is read from the dialog, so its contents never affect the result.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryListener
import com.ixroren.android.retrofit.model.Entry

internal class DownloadFolderConfirmListener(
    private val dialog: MaterialDialog,
    private val listener: EntryListener,
    private val entry: Entry,
) : View.OnClickListener {
    /**
     * Closes the dialog before the chosen entry reaches the listener.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.onEntryChosen(entry)
    }

}
