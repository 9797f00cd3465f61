package com.ixroren.android.util

import android.view.View
import c.a.a.d_2
import com.ixroren.android.AppState

internal class ClearTagsListener(private val dialog: d_2) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // Empties fileEntries on the AppState instance, then closes the dialog.
        AppState.getInstance().fileEntries.clear()
        dialog.dismiss()
    }

}
