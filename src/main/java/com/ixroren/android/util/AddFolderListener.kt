/*
 * Click handler that reads nothing from the dialog or the clicked view; it only closes the dialog
 * and hands control to EntryActionListener.newFolder.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener

internal class AddFolderListener(private val dialog: MaterialDialog, private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * Dismisses the dialog before asking the listener for a new folder.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.newFolder()
    }
}
