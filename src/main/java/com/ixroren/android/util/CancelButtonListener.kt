/*
 * Closes the dialog it was built with on any click; the clicked view is not read.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class CancelButtonListener(private val dialog: MaterialDialog) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
