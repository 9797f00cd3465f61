/*
 * On click, dismisses the dialog and then runs the action given at construction; the view is
 * ignored.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class DismissAndRunListener(
    private val dialog: MaterialDialog,
    private val action: () -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        action()
    }
}
