/*
 * Helpers for the transfer tests: they reach the application, open My Files, drive the folder
 * picker, and read and press the download and upload notifications. Notifications are looked up by
 * id through the shadow NotificationManager, so title and buttons reflect what was last posted
 * under that id. A press sends the action's PendingIntent and then drains the main looper, so the
 * app's receiver has run before the next assertion. contentUri uses the app's own FileProvider,
 * which throws for a file outside its configured roots.
 */
package com.ixroren.android.transfers

import com.ixroren.android.support.views
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.widget.ListView
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.support.layOut
import com.ixroren.android.support.waitRow
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * A getter, so every read fetches the current test's application and never keeps one from an
 * earlier test.
 */
val app: Context get() = RuntimeEnvironment.getApplication()

/** Opens My Files from the dashboard. */
fun openMyFiles(screen: ServerActivity) = waitRow(screen, "My Files").performClick()

/** In the folder picker: the shared storage, then its select button. Returns the folder chosen. */
fun pickSharedStorage(): java.io.File {
    val overview = ShadowAlertDialog.getLatestAlertDialog()
    // The picker's list is found in its window. layOut then gives it a size so its first row
    // exists as a child that can be clicked.
    val list = views(overview.window!!.decorView).first { it is ListView } as ListView
    layOut(overview.window!!.decorView)
    list.performItemClick(list.getChildAt(0), 0, 0)
    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Draining the main looper lets the choice of folder reach the app before the folder is
    // returned.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    return android.os.Environment.getExternalStorageDirectory()
}

/** The notification of downloads (314159) or uploads (314160), if shown. */
fun notification(id: Int): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

/**
 * Null when no notification with this id is showing or it has no title.
 */
fun title(id: Int) = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

/**
 * Gives an empty list, not null, when the notification is missing or has no actions.
 */
fun buttons(id: Int) = notification(id)?.actions.orEmpty().map { it.title.toString() }

/** Presses the button [label] of notification [id]; its broadcast reaches the app's receiver. */
fun press(id: Int, label: String) {
    notification(id)!!.actions.first { it.title.toString() == label }.actionIntent.send()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

const val DOWNLOADS = 314159
const val UPLOADS = 314160

/** A content address for [file] in the app's files, as another app's provider hands one out. */
fun contentUri(file: java.io.File): android.net.Uri =
    androidx.core.content.FileProvider.getUriForFile(app, app.packageName + ".FileProvider", file)
