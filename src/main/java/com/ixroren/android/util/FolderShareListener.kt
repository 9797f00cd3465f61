/*
 * Folder share handler calling the same EntryActionListener.shareEntry as FileShareListener, but
 * it notifies before dismissing where FileShareListener dismisses first, and it takes no Context.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class FolderShareListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val listener: EntryActionListener,
    isReadOnly: Boolean,
    isOffline: Boolean,
) : View.OnClickListener {
    /**
     * A click asks the listener to share this entry, then closes the dialog.
     */
    override fun onClick(v: View?) {
        listener.shareEntry(entry)
        dialog.dismiss()
    }
}
