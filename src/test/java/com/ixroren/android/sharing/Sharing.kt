/*
 * Shared steps for the share-screen tests: finding views by their text, walking up to the
 * clickable row, opening My Files and a file's share screen, and reading the server's share record
 * back as XML. Robolectric does not lay views out by itself, so the finders call layOut on each
 * poll of waitFor until the rows they need are bound and shown.
 */
package com.ixroren.android.sharing

import com.ixroren.android.support.views
import com.ixroren.android.support.asAlice
import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.signIn
import com.ixroren.android.support.waitFor
import org.robolectric.shadows.ShadowDialog

/** Lays [root] out on a tall phone screen, so its lists make all their rows. */
fun layOut(root: View) {
    // Exact 1080 by 4000 pixels, taller than a real phone, so RecyclerViews bind far more rows
    // than they otherwise would.
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 1080, 4000)
}

/** The shown view of [root]'s tree with the text [text] (laid out first). */
fun shown(root: View, text: String): View? {
    layOut(root)
    return views(root).firstOrNull { it.isShown && it is TextView && it.text.toString() == text }
}

/** The clickable row around the text [text] in [root]. */
fun rowOf(root: View, text: String): View {
    var v: View? = null
    // Polls until the text is shown, then climbs to the nearest ancestor with a click listener;
    // when there is none, the topmost view is returned.
    waitFor(what = "the row of $text") { v = shown(root, text); v != null }
    while (!v!!.hasOnClickListeners() && v!!.parent is View) v = v!!.parent as View
    return v!!
}

/** Signs alice in and opens My Files. */
fun myFiles(server: TestServer): ServerActivity {
    val screen = signIn(server.url).get()
    rowOf(screen.window.decorView, "My Files").performClick()
    return screen
}

/** Opens the share screen of [name] in the folder on screen, as its menu's share row does; waits for its link. */
fun openShare(screen: ServerActivity, name: String): View {
    val row = rowOf(screen.window.decorView, name)
    var holder: View = row
    // Climbs from the name's row to the file cell that holds the dots button, which opens the
    // item's menu.
    while (holder.findViewById<View>(R.id.file_cell_dots) == null) holder = holder.parent as View
    holder.findViewById<View>(R.id.file_cell_dots).performClick()
    val menu = ShadowDialog.getLatestDialog()
    (menu.findViewById<View>(R.id.file_menu_share) ?: menu.findViewById(R.id.folder_menu_share)).performClick()
    // The link is shown and the loader hidden only once the server has made or loaded the share.
    waitFor(what = "the share link") { link(screen).isNotEmpty() && !busy(screen) }
    return screen.findViewById(R.id.shareRecyclerview)
}

/**
 * Empty when no link view is on screen.
 */
fun link(screen: Activity) = screen.findViewById<TextView>(R.id.shareLinkTextview)?.text?.toString() ?: ""

fun busy(screen: Activity) = screen.findViewById<View>(R.id.shareLoader)?.visibility == View.VISIBLE

/** Waits until the share screen's loader is gone, laying the screen out (so its lists bind their rows). */
fun settle(screen: Activity) = waitFor(what = "the share screen to settle") {
    layOut(screen.window.decorView)
    !busy(screen)
}

/** A row holder of the share screen's list whose view contains [id]. */
fun <T : View> shareRow(screen: Activity, id: Int): T {
    var found: T? = null
    // Rows of the share list only bind after layout, so the screen is laid out on every poll; a
    // view that is found but hidden does not count.
    waitFor(what = "the share row ${screen.resources.getResourceEntryName(id)}") {
        layOut(screen.window.decorView)
        found = screen.findViewById<RecyclerView>(R.id.shareRecyclerview).findViewById(id)
        found?.isShown == true
    }
    return found!!
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** The view [id] of the dialog on top, once a dialog holding it is shown. */
fun <T : View> inDialog(id: Int): T {
    waitFor(what = "the dialog with ${org.robolectric.RuntimeEnvironment.getApplication().resources.getResourceEntryName(id)}") {
        // A closed dialog, or a top dialog without this view, keeps the wait going.
        latestDialog().isShowing && latestDialog().findViewById<View>(id) != null
    }
    return latestDialog().findViewById(id)
}

/** The value of the element [name] in the server's XML answer [xml] (the first one), or null. */
fun xmlValue(xml: String, name: String): String? = Regex("<$name>([^<]*)</$name>").find(xml)?.groupValues?.get(1)

/** The server's record of the share of alice's [path] ("/alice/..."), as XML (empty list when none). */
fun shareOf(server: TestServer, path: String): String = asAlice(server, "core/getshareforpath?path=$path")[0]

/** The four public flags of the share: allowpublicaccess, upload, viewonly, uploadonly. */
fun publicFlags(xml: String) = listOf("ispublicaccessallowed", "ispublicuploadallowed", "ispublicviewonlyallowed",
    "ispublicuploadonlyallowed").map { xmlValue(xml, it) }.joinToString("")
