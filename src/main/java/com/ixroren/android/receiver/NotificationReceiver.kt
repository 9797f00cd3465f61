/*
 * Sends each tap on a transfer-notification button to TransferManager by matching the broadcast's
 * action string. The receiver keeps no state, and each tap becomes one call made with the received
 * context.
 */
package com.ixroren.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixroren.android.util.TransferManager

/**
 * Receives the buttons of the transfer notifications and hands each action to TransferManager.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A branch runs only when the action equals one of these strings exactly. A null or
        // unlisted action matches nothing, and the tap is dropped. Resume and try-again share one
        // handler for downloads and one for uploads.
        when (intent.action) {
            "NOTIFICATION_DOWNLOAD_ACTION_CANCEL" -> TransferManager.cancelDownload(context)
            "NOTIFICATION_DOWNLOAD_ACTION_PAUSE" -> TransferManager.showDownloadPausedNotification(context)
            "NOTIFICATION_DOWNLOAD_ACTION_RESUME",
            "NOTIFICATION_DOWNLOAD_ACTION_TRY_AGAIN" -> TransferManager.resumeDownload(context)
            "NOTIFICATION_UPLOAD_ACTION_CANCEL" -> TransferManager.cancelUpload(context)
            "NOTIFICATION_UPLOAD_ACTION_PAUSE" -> TransferManager.showUploadPausedNotification(context)
            "NOTIFICATION_UPLOAD_ACTION_RESUME",
            "NOTIFICATION_UPLOAD_ACTION_TRY_AGAIN" -> TransferManager.resumeUpload(context)
        }
    }
}
