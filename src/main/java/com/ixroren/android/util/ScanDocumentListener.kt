/*
 * Scan option handler that carries no Entry; it only closes the dialog and calls
 * EntryActionListener.startScan with no arguments, reading nothing from the view.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.listener.EntryActionListener

internal class ScanDocumentListener(
    private val dialog: MaterialDialog,
    private val listener: EntryActionListener,
) : View.OnClickListener {
    /**
     * Dismisses first, so the dialog is gone before the scan starts.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        listener.startScan()
    }
}
