/*
 * Camera option handler that holds no Entry; it only closes the dialog and calls
 * EntryActionListener.takePhoto with no arguments, reading nothing from the view.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener

internal class TakePictureListener(private val dialog: MaterialDialog, private val listener: EntryActionListener) : View.OnClickListener {

    /**
     * The dialog is dismissed before takePhoto is called.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.takePhoto()
    }
}
