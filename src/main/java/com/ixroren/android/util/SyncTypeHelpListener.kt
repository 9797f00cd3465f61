/*
 * Keeps only the listener: context and folder are not stored, and onSyncHelp takes no arguments,
 * so any folder detail has to come from the listener's own state.
 */
package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.ixroren.android.listener.EntryListener

internal class SyncTypeHelpListener(
    context: Context,
    folder: String,
    private val listener: EntryListener,
) : View.OnClickListener {
    /**
     * Unlike the other handlers here, no dialog is dismissed; only onSyncHelp runs.
     */
    override fun onClick(v: View?) {
        listener.onSyncHelp()
    }

}
