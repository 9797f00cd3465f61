/*
 * Helpers that drive the file screen as a user does: they find shown text and tap the clickable
 * view around it. The file also holds a PDF renderer shadow and a direct server client. item is
 * the core: it lays the activity out, finds a shown TextView with exactly the given text and
 * climbs to the nearest ancestor with a click listener. tap, entryMenu and openFolder build on
 * item, and every helper polls through waitFor until its view appears.
 */
package com.ixroren.android.preview

import com.ixroren.android.support.views
import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.layOut
import com.ixroren.android.support.signIn
import com.ixroren.android.support.waitFor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/** The shown text view of [root] whose text is [text], if any. */
fun shownText(root: View, text: String): TextView? =
    views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

/** The clickable item (row, tile) that shows [text] in [activity], once shown. */
fun item(activity: Activity, text: String): View {
    var hit: View? = null
    // layOut runs on every poll, so freshly bound rows are measured and isShown is current.
    waitFor(what = "an item showing $text") { layOut(activity); hit = shownText(activity.window.decorView, text); hit != null }
    var v = hit!!
    // Climbs until a view has a click listener; if none has one, it stops at the topmost View and
    // returns that.
    while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
    return v
}

/** Taps the item showing [text]. */
fun tap(activity: Activity, text: String) = item(activity, text).performClick()

/** Signs alice in and opens her folder [path] ("a/b") from the dashboard, as a user taps through. */
fun openFolder(server: TestServer, path: String = ""): ServerActivity {
    val screen = signIn(server.url).get()
    tap(screen, "My Files")
    // Empty parts are dropped, so the default path opens only My Files, while a path like a/b taps
    // a and then b.
    for (name in path.split("/").filter { it.isNotEmpty() }) tap(screen, name)
    return screen
}

/** The menu of the entry [name] in the current folder, as its row's menu button opens it. */
fun entryMenu(screen: ServerActivity, name: String): Dialog {
    var row = item(screen, name)
    // Climbs from the text up to the row that holds the menu button.
    while (row.findViewById<View>(R.id.file_cell_dots) == null) row = row.parent as View
    row.findViewById<View>(R.id.file_cell_dots).performClick()
    return ShadowDialog.getLatestDialog()
}

/** Waits until [activity] shows [text] and returns its window's root. */
fun waitShown(activity: Activity, text: String, seconds: Long = 10): View {
    waitFor(seconds, "$text on screen") { layOut(activity); shownText(activity.window.decorView, text) != null }
    return activity.window.decorView
}

/** The top fragment of the file screen once it is a [T]. */
inline fun <reified T : Fragment> top(screen: ServerActivity): T {
    var f: T? = null
    // The last fragment in the list counts as the top, and the wait also needs its view to exist.
    waitFor(what = T::class.java.simpleName) { f = screen.supportFragmentManager.fragments.lastOrNull() as? T; f?.view != null }
    return f!!
}

/**
 * The API 35 PdfRenderer needs the device's own FileDescriptor members, which the JVM lacks; here it refuses the
 * document as a renderer refuses one it can't read, so the viewer shows it without a page count.
 */
@Implements(android.graphics.pdf.PdfRenderer::class)
class NoPdfRenderer {
    @Implementation
    protected fun __constructor__(input: android.os.ParcelFileDescriptor) {
        // Throwing here makes the renderer's construction fail with an IOException.
        throw java.io.IOException("no PDF renderer here")
    }
}

/** Signs [user] in to the server apart from the app and sends [calls] ("endpoint?query") in that session; gives the answers. */
fun asUser(server: TestServer, user: String, password: String, vararg calls: String): List<String> {
    val client = okhttp3.OkHttpClient()
    val login = okhttp3.FormBody.Builder().add("userid", user).add("password", password).build()
    // The session is the first Set-Cookie header's name=value part, the text before its first
    // semicolon.
    val sid = client.newCall(okhttp3.Request.Builder().url("${server.url}/core/loginguest").post(login).build()).execute()
        .use { it.headers("Set-Cookie").first().substringBefore(";") }
    // Each call is a GET that carries that cookie, sent in order; the bodies come back in the same
    // order, and use closes every response.
    return calls.map { c ->
        client.newCall(okhttp3.Request.Builder().url("${server.url}/$c").header("Cookie", sid).build()).execute().use { it.body!!.string() }
    }
}

/** Types [term] in the open search screen, presses its search button and waits for the results title. */
fun searchFor(screen: ServerActivity, term: String) {
    val search = top<com.ixroren.android.fragment.SearchFragment>(screen).requireView()
    search.findViewById<android.widget.EditText>(R.id.fragment_search_field).setText(term)
    search.findViewById<View>(R.id.search_button).performClick()
    // The results title is formatted from the search term, so its appearance means this search's
    // results are in.
    waitShown(screen, screen.getString(R.string.search_results, term))
}
