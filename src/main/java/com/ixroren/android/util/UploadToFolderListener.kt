/*
 * Click handler for a dialog row. It passes the entry it was built with to the listener's
 * uploadToFolder, then closes the dialog. It keeps no state beyond the dialog, entry and listener
 * it holds.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.retrofit.model.Entry

internal class UploadToFolderListener(private val dialog: MaterialDialog, private val entry: Entry, private val listener: EntryActionListener,
                                 isReadOnly: Boolean, isOffline: Boolean) : View.OnClickListener {

    /**
     * The upload to the folder is requested before the dismiss, and the dialog closes on every click.
     */
    override fun onClick(v: View?) {
        listener.uploadToFolder(entry)
        dialog.dismiss()
    }
}
