package com.ixroren.android.viewholder

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.R.id.sharePasswordSeparator
import com.ixroren.android.R.id.sharePasswordSwitch
import com.ixroren.android.R.id.sharePasswordText
import com.ixroren.android.listener.ShareListener

class SharePasswordViewHolder(val view: View, val callback: ShareListener): RecyclerView.ViewHolder(view) {

    /**
     * Binds the password switch and sets up the on check listener for the cell as well as ensures that the correct string is displayed on the cell
     * @param isPasswordProtected - A Boolean representing whether the password switch starts checked
     * @param showFootDivider - A Boolean representing whether the separator of the cell is shown
     */
    fun bindSharePassword(isPasswordProtected: Boolean, showFootDivider: Boolean) {

        // GONE rather than INVISIBLE, so the separator takes no space when showFootDivider is
        // false.
        if (showFootDivider) {
            view.findViewById<View>(sharePasswordSeparator).visibility = View.VISIBLE
        }

        else {
            view.findViewById<View>(sharePasswordSeparator).visibility = View.GONE
        }

        // Switch state and label are set before the listener is attached below, so binding does
        // not call onPasswordToggled through this binding's listener.
        if (isPasswordProtected) {
            view.findViewById<Switch>(sharePasswordSwitch).isChecked = true
            view.findViewById<TextView>(sharePasswordText).text = view.context.getString(R.string.enabled_label)
        }

        else {
            view.findViewById<Switch>(sharePasswordSwitch).isChecked = false
            view.findViewById<TextView>(sharePasswordText).text = view.context.getString(R.string.disabled_label)
        }

        view.findViewById<Switch>(sharePasswordSwitch).setOnCheckedChangeListener { _, isChecked ->
            callback.onPasswordToggled(isChecked)
            // The label follows the new switch state after the callback runs: checked shows the
            // enabled label, unchecked the disabled one.
            if (isChecked) {
                view.findViewById<TextView>(sharePasswordText).text = view.context.getString(R.string.enabled_label)
            }
            else {
                view.findViewById<TextView>(sharePasswordText).text = view.context.getString(R.string.disabled_label)
            }
        }
    }
}
