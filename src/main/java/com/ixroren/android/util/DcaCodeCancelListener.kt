/*
 * Holds only the MaterialDialog it closes. No input field is read, so anything typed is dropped
 * with the dialog.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class DcaCodeCancelListener(private val dialog: MaterialDialog) : View.OnClickListener {

    /**
     * Closes the dialog without notifying any listener.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
