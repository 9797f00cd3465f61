/*
 * fileEntries lives on the object returned by AppState.getInstance, not on this dialog, so
 * cancelling also empties it for any other code reading that object.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.AppState

internal class DeleteCancelListener(private val dialog: MaterialDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // Empties fileEntries on the AppState instance, then closes the dialog.
        AppState.getInstance().fileEntries.clear()
        dialog.dismiss()
    }

}
