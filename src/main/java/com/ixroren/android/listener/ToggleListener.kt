package com.ixroren.android.listener

/**
 * Reports the new checked state each time a toggle changes.
 */
interface ToggleListener {
    fun onCheckedChange(isChecked: Boolean)
}
