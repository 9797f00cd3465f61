/*
 * Click handler for a dialog option: it asks the EntryActionListener to show this entry's details,
 * then dismisses the dialog.
 */
package com.ixroren.android.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.retrofit.model.Entry

class EntryDetailsClickListener(private val dialog: MaterialDialog, private val entry: Entry, private val listener: com.ixroren.android.listener.EntryActionListener, isReadOnly: Boolean, isOffline: Boolean): View.OnClickListener{
    override fun onClick(v: View?) {
        listener.viewEntryDetails(entry)
        dialog.dismiss()
    }

}
