/*
 * Cancel handler whose only state is the dialog; it reads no input before closing, so typed text
 * is never forwarded.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class DcaRequestCancelListener(private val dialog: MaterialDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Closes the dialog and does nothing else on click.
        dialog.dismiss()
    }
}
