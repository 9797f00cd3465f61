/*
 * Image upload handler that talks to an EntryListener, not the EntryActionListener used by
 * UploadFilesListener, and passes no arguments to onUploadPhotos.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryListener

internal class UploadImagesListener(private val dialog: MaterialDialog, private val listener: EntryListener) : View.OnClickListener {

    /**
     * Dismisses first, so onUploadPhotos runs after the dialog has begun closing.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.onUploadPhotos()
    }
}
