/*
 * Shows a five-option permission dropdown in a recycler row and converts between integer share
 * flags and spinner positions. bindPermissions loads the option labels into the spinner, chooses
 * the starting position from the access, download, upload and expiry values, then attaches a
 * listener that turns each chosen position into a boolean triple for onSharePermissionsChanged.
 * The label array, the position table and the listener's when branches all use the same indices,
 * so reordering one changes what the others mean.
 */
package com.ixroren.android.viewholder

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.R.id.sharePermissionsSpinner
import com.ixroren.android.listener.ShareListener

class PermissionsViewHolder(private val view: View, val callback: ShareListener): RecyclerView.ViewHolder(view) {

    fun bindPermissions(isDefault: Boolean, access: Int, download: Int, upload: Int, expiry: Int
    ) {

        /**
         * Create an array string to represent each of the dropdown options
         */
        val permissionsString = arrayOf(
            view.context.getString(R.string.v_d),
            view.context.getString(R.string.v_d_u),
            view.context.getString(R.string.v_u),
            view.context.getString(R.string.v_o),
            view.context.getString(R.string.u_o)
        )
        val permissionsList = permissionsString.asList()
        val dataAdapter = ArrayAdapter(view.context, R.layout.spinner_default_item, permissionsList)
        dataAdapter.setDropDownViewResource(R.layout.spinner_default_dropdown_item)
        view.findViewById<Spinner>(sharePermissionsSpinner).adapter = dataAdapter

        // Always selects the first option before any other choice; the default branch keeps it,
        // and the other branch may replace it below.
        view.findViewById<Spinner>(sharePermissionsSpinner).setSelection(0)

        /**
         * Sets the default option for the dropdown and the listener that gets called when the spinner is selected
         */
        if (isDefault) {
            view.findViewById<Spinner>(sharePermissionsSpinner).setSelection(0)
        }
        else {
            var position = 0
            
            // Only the four combinations with access 1 and expiry 0 map to positions 0 to 3. For
            // example, access 1, download 0, upload 1, expiry 0 gives position 3, while any other
            // mix, such as expiry 1 or access 0, falls through to position 4.
            if (access == 1 &&
                download == 1 &&
                upload == 0 &&
                expiry == 0
            ) {
                position = 1
            }
            else if (
                access == 1 &&
                download == 0 &&
                upload == 0 &&
                expiry == 0
            ) {
                position = 0
            }
            else if (
                access == 1 &&
                download == 1 &&
                upload == 1 &&
                expiry == 0
            ) {
                position = 2
            }
            else if (
                access == 1 &&
                download == 0 &&
                upload == 1 &&
                expiry == 0
            ) {
                position = 3
            }
            else {
                position = 4
            }

            view.findViewById<Spinner>(sharePermissionsSpinner).setSelection(position)
        }

        view.findViewById<Spinner>(sharePermissionsSpinner).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                // Each position sends a fixed triple of booleans; the meaning of each argument is
                // defined by ShareListener. For example, picking the last option sends false,
                // false, true. Positions outside 0 to 4 send nothing.
                when(position) {
                    0 -> {callback.onSharePermissionsChanged(true, true, false)}
                    1 -> {callback.onSharePermissionsChanged(true, true, true)}
                    2 -> {callback.onSharePermissionsChanged(true, false, true)}
                    3 -> {callback.onSharePermissionsChanged(true, false, false)}
                    4 -> {callback.onSharePermissionsChanged(false, false, true)}
                }
            }

            // When the selection is cleared, no callback is made.
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }
}
