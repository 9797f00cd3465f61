/*
 * Result of a device access request: failure with message id and detail, or acceptance data.
 */
package com.ixroren.android.listener

/**
 * Receives the outcome of a device access request: a failure message, or the accepted request.
 */
interface DeviceAccessListener {
    fun onRequestFailed(messageId: Int, detail: String)
    fun onRequestAccepted(serverUrl: String, deviceCode: String, adminApproval: Boolean)
}
