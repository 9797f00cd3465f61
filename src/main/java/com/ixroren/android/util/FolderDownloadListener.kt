/*
 * Folder download handler that passes its stored Entry to EntryActionListener.downloadFolder, not
 * downloadEntry as FileDownloadListener does. It takes no Context, and isReadOnly and isOffline
 * are taken but not stored.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class FolderDownloadListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val listener: EntryActionListener,
    isReadOnly: Boolean,
    isOffline: Boolean,
) : View.OnClickListener {
    /**
     * A click asks the listener to download this entry, then closes the dialog.
     */
    override fun onClick(v: View?) {
        listener.downloadFolder(entry)
        dialog.dismiss()
    }
}
