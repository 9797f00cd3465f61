/*
 * Cancel handler for folder creation. It never reads the input field, so a typed name goes
 * nowhere.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class CreateFolderCancelListener(private val dialog: MaterialDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Dismiss only. No callback is invoked from this button.
        dialog.dismiss()
    }
}
