/*
 * Click handler that closes the given dialog and then asks the entry listener to start the video
 * upload. It keeps no state of its own.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryListener

internal class UploadVideosListener(private val dialog: MaterialDialog, private val listener: EntryListener) : View.OnClickListener {

    /**
     * Dismisses before calling onUploadVideos, so the dialog is already closing when it runs.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.onUploadVideos()
    }
}
