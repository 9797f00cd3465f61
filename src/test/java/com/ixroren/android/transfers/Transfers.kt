package com.ixroren.android.transfers

import com.ixroren.android.support.views
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.waitFor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

val app: Context get() = RuntimeEnvironment.getApplication()

/** Lays [root] out on a phone-sized screen, so its lists make their rows. */
fun layOut(root: View) {
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 1080, 1920)
}

/** The clickable row of a list under [root] that shows [name], if shown. */
fun row(root: View, name: String): View? {
    layOut(root)
    val title = views(root).filter { it is RecyclerView }.flatMap { views(it) }
        .firstOrNull { it.isShown && it is TextView && it.text.toString() == name } ?: return null
    var v: View = title
    while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
    return v
}

fun waitRow(activity: Activity, name: String): View {
    waitFor(what = "the row of $name") { row(activity.window.decorView, name) != null }
    return row(activity.window.decorView, name)!!
}

/** The entry menu of [name] in the open folder, as its row's menu button opens it. */
fun entryMenu(screen: ServerActivity, name: String): Dialog {
    var holder = waitRow(screen, name)
    while (holder.findViewById<View>(R.id.file_cell_dots) == null) holder = holder.parent as View
    holder.findViewById<View>(R.id.file_cell_dots).performClick()
    return ShadowDialog.getLatestDialog()
}

fun tap(dialog: Dialog, id: Int): Dialog {
    dialog.findViewById<View>(id).performClick()
    return ShadowDialog.getLatestDialog()
}

/** The add-content sheet of the open folder, as its add button opens it. */
fun addContent(screen: ServerActivity): Dialog {
    screen.findViewById<View>(R.id.folder_actions_fab).performClick()
    return ShadowDialog.getLatestDialog()
}

/** Opens My Files from the dashboard. */
fun openMyFiles(screen: ServerActivity) = waitRow(screen, "My Files").performClick()

fun put(server: TestServer, path: String, text: String) =
    server.file("alice", path).apply { parentFile!!.mkdirs(); writeText(text) }

/** In the folder picker: the shared storage, then its select button. Returns the folder chosen. */
fun pickSharedStorage(): java.io.File {
    val overview = ShadowAlertDialog.getLatestAlertDialog()
    val list = views(overview.window!!.decorView).first { it is ListView } as ListView
    layOut(overview.window!!.decorView)
    list.performItemClick(list.getChildAt(0), 0, 0)
    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(android.os.Looper.getMainLooper()).idle()
    return android.os.Environment.getExternalStorageDirectory()
}

/** The notification of downloads (314159) or uploads (314160), if shown. */
fun notification(id: Int): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

fun title(id: Int) = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

fun buttons(id: Int) = notification(id)?.actions.orEmpty().map { it.title.toString() }

/** Presses the button [label] of notification [id]; its broadcast reaches the app's receiver. */
fun press(id: Int, label: String) {
    notification(id)!!.actions.first { it.title.toString() == label }.actionIntent.send()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** Holds every answer of the server stand-in while [block] runs. */
fun <T> serverHeld(server: TestServer, block: () -> T): T {
    val lock = TestServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server)
    return synchronized(lock) { block() }
}

const val DOWNLOADS = 314159
const val UPLOADS = 314160

/**
 * FileProvider keeps the folders of its paths file in a static cache; each test gets new temporary folders in the same
 * class loader, so the cache of an earlier test is dropped, as a fresh process on a device starts without it.
 */
fun forgetFileProviderRoots() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

/** A content address for [file] in the app's files, as another app's provider hands one out. */
fun contentUri(file: java.io.File): android.net.Uri =
    androidx.core.content.FileProvider.getUriForFile(app, app.packageName + ".FileProvider", file)
