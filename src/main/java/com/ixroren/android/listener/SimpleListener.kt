/*
 * Two callbacks from a simple dialog: an entered name, or confirmation.
 */
package com.ixroren.android.listener

interface SimpleListener {
    fun onNameEntered(name: String)
    fun onConfirm()
}
