package com.ixroren.android.util

import android.widget.CompoundButton
import android.widget.RadioButton
import c.a.a.d_2
import c.a.a.q.a
import com.ixroren.android.ViewIds

internal class OneWayUncheckListener(private val dialog: d_2) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, checked: Boolean) {
        // Only a check clears the one-way button; unchecks are ignored, so the two listeners
        // cannot loop.
        if (checked) {
            val radiobuttonOneWaySync = a.c(dialog)
                .findViewById<RadioButton>(ViewIds.sync_type_dialog_one_way_button)
            radiobuttonOneWaySync.isChecked = false
        }
    }

}
