/*
 * Cancel handler for the note dialog. It closes the dialog and leaves any typed text unsubmitted.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class WriteNoteCancelListener(private val dialog: MaterialDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Only closes the dialog. No listener is notified on click.
        dialog.dismiss()
    }
}
