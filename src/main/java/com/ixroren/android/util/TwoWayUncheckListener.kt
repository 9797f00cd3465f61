/*
 * Mirror of the one-way case: when the watched button becomes checked, the two-way radio button in
 * the dialog's custom view is cleared, keeping the choice exclusive.
 */
package com.ixroren.android.util

import android.widget.CompoundButton
import android.widget.RadioButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.R.id as ViewIds

internal class TwoWayUncheckListener(private val dialog: MaterialDialog) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, checked: Boolean) {
        // Unchecking is ignored; only a switch to checked clears the two-way button.
        if (checked) {
            // Looked up on every event, so the custom view must contain the two-way button id.
            val radiobuttonTwoWaySync = dialog.getCustomView()
                .findViewById<RadioButton>(ViewIds.sync_type_dialog_two_way_button)
            radiobuttonTwoWaySync.isChecked = false
        }
    }

}
