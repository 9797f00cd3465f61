/*
 * Gives tests a device-like main thread and view access under Robolectric. waitFor is the loop the
 * other helpers rely on: it drains the main looper, where network answers and posted callbacks
 * land, and polls a condition against a wall-clock deadline. Views are found by walking the decor
 * view's tree. views yields the tree depth first and texts reads what is visible. row first lays
 * the tree out at a fixed phone size so recycler views bind their rows, then climbs from a text to
 * its clickable ancestor. Menus and sheets open as dialogs, which ShadowDialog.getLatestDialog
 * returns after the click.
 */
package com.ixroren.android.support

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Runs the main looper, where the app's network answers arrive, until [done] holds or [seconds] pass. With the
 * Choreographer paused, the clock moves a frame a turn, so frames come as on a device.
 */
fun waitFor(seconds: Long = 10, what: String = "condition", done: () -> Boolean) {
    // The deadline uses wall-clock time because looper time is simulated; with seconds = 10 the
    // loop gives up a little after 10000 ms.
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // With the Choreographer paused, moving the clock 16 ms per turn releases one frame's
        // callbacks; otherwise idle runs everything that is already due.
        if (ShadowChoreographer.isPaused()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        else shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        // The sleep gives OkHttp's threads time to post their answers, so the loop does not spin
        // while a condition depends on the network.
        Thread.sleep(20)
    }
}

/** The texts a person sees in [view]'s visible tree, in order. */
fun texts(view: View): List<String> = when {
    // A hidden view hides its whole subtree, so checking visibility first keeps the texts of its
    // children out.
    view.visibility != View.VISIBLE -> emptyList()
    // Blank texts are dropped, so an empty label adds no entry.
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Starts the launcher activity as Android would; the device's managed configuration is [restrictions]
 * (a device without one gives an empty bundle).
 */
fun launchApp(restrictions: android.os.Bundle = android.os.Bundle()): org.robolectric.android.controller.ActivityController<com.ixroren.android.activity.MainActivity> {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    deviceSettings()
    val rm = app.getSystemService(android.content.Context.RESTRICTIONS_SERVICE) as android.content.RestrictionsManager
    // The default empty bundle stands for a device with no managed configuration.
    shadowOf(rm).setApplicationRestrictions(restrictions)
    // Starts from the package's launch intent, so the activity receives what a launcher tap sends.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return org.robolectric.Robolectric.buildActivity(com.ixroren.android.activity.MainActivity::class.java, launch).setup()
}

/**
 * What a device has and Robolectric leaves empty: the device's ANDROID_ID. And what a fresh process on a device
 * starts without: FileProvider's static cache of the app's folders, which an earlier test in the same class loader
 * filled with its own temporary folders; and Material's snackbar queue, where a bar of an earlier test stays showing
 * (Robolectric drops a finished test's pending messages, its timeout among them), so that this test's first bar
 * would wait behind it held by a weak reference only, which a garbage collection may clear.
 */
fun deviceSettings() {
    // Reflection reaches the private static cache; the map is cleared while holding its own
    // monitor.
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    synchronized(cache.get(null)!!) { (cache.get(null) as HashMap<*, *>).clear() }
    // Setting the static singleton field to null drops the previous test's manager together with
    // its queue of bars.
    Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
        .apply { isAccessible = true }.set(null, null)
    val resolver = org.robolectric.RuntimeEnvironment.getApplication().contentResolver
    // The same fixed ANDROID_ID is set for every test.
    android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, "5a1e0c2f9b7d4e31")
}

/** [v] and every view below it. */
fun views(v: View): Sequence<View> = sequence {
    yield(v)
    // The recursion is lazy: children are visited only as the sequence is consumed, so first or
    // firstOrNull stops early.
    if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
}

/** The texts of the snackbars showing in [activity]. */
fun snackbars(activity: android.app.Activity): List<String> = views(activity.window.decorView)
    .filter { it.id == com.google.android.material.R.id.snackbar_text }.map { (it as TextView).text.toString() }.toList()

/**
 * Taps the OK of the snackbar that shows [text] in [activity] and waits until it has gone, as a user does before the
 * next step: a bar shown while another is up waits in Material's queue, held by a weak reference only.
 */
fun closeSnackbar(activity: Activity, text: String) {
    val bar = views(activity.window.decorView).first { it.id == com.google.android.material.R.id.snackbar_text && (it as TextView).text.toString() == text }
    (bar.parent as View).findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
    waitFor(what = "the bar \"$text\" to go") { text !in snackbars(activity) }
}

/** Lays [root] out on a phone-sized screen, so its lists make their rows. */
fun layOut(root: View) {
    // EXACTLY specs force 1080×1920 whatever the views ask for, which gives recycler views a
    // height to fill with rows.
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 1080, 1920)
}

/** Lays [activity]'s window out on a phone-sized screen, so its lists and pagers make their rows. */
fun layOut(activity: Activity) = layOut(activity.window.decorView)

/** The clickable row of a list under [root] that shows [name], if shown. */
fun row(root: View, name: String): View? {
    layOut(root)
    // Only text inside recycler views counts, so a toolbar title with the same text is skipped;
    // isShown leaves out views under a hidden ancestor.
    val title = views(root).filter { it is RecyclerView }.flatMap { views(it) }
        .firstOrNull { it.isShown && it is TextView && it.text.toString() == name } ?: return null
    var v: View = title
    // Stops at the first ancestor with a click listener, or at the root when none has one.
    while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
    return v
}

/** The row or tile of [screen]'s lists that shows the entry [name], if shown. */
fun row(screen: Activity, name: String): View? = row(screen.window.decorView, name)

/**
 * Waits until the row shows, then searches again to return it, because the waited lambda keeps no
 * result; each search lays the tree out again.
 */
fun waitRow(activity: Activity, name: String): View {
    waitFor(what = "the row of $name") { row(activity.window.decorView, name) != null }
    return row(activity.window.decorView, name)!!
}

/** The entry menu of [name] in the open folder, as its row's menu button opens it. */
fun entryMenu(screen: ServerActivity, name: String): Dialog {
    var holder = waitRow(screen, name)
    // Climbs from the clickable row to the ancestor that holds the menu button.
    while (holder.findViewById<View>(R.id.file_cell_dots) == null) holder = holder.parent as View
    holder.findViewById<View>(R.id.file_cell_dots).performClick()
    return ShadowDialog.getLatestDialog()
}

/** The add-content sheet of the open folder, as its add button opens it. */
fun addContent(screen: ServerActivity): Dialog {
    screen.findViewById<View>(R.id.folder_actions_fab).performClick()
    return ShadowDialog.getLatestDialog()
}

/**
 * Clicks a view in the dialog and returns the latest dialog. That is the new one if the click
 * opened one, and otherwise still the dialog passed in, so calls can be chained.
 */
fun tap(dialog: Dialog, id: Int): Dialog {
    dialog.findViewById<View>(id).performClick()
    return ShadowDialog.getLatestDialog()
}
