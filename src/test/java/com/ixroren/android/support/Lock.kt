/*
 * Drives the PIN lock, settings, sign-in and file-list screens under Robolectric the way a user's
 * taps do. Each step clicks a view and then waits, through nextStarted, for the intent that click
 * queued. It then builds the activity from that intent with Robolectric.buildActivity, because
 * Robolectric records a start without performing it. Results are carried back by hand: choosePin
 * copies the PIN screen's result into the settings screen. The file-row helpers first let waitFor
 * bring in the listing, then climb the window's view tree from a title text up to the row that
 * holds the menu button.
 */
package com.ixroren.android.support

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.view.ViewGroup
import com.ixroren.android.R
import com.ixroren.android.activity.EnterPinActivity
import com.ixroren.android.activity.MainActivity
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.activity.SettingsActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Types [pin] on the PIN screen and presses OK. */
fun typePin(screen: EnterPinActivity, pin: String) {
    // The text is set directly, not typed as key events; the screen only reads it on the OK click
    // below, so it has to be set first.
    screen.findViewById<EditText>(R.id.enter_pin_input).setText(pin)
    screen.findViewById<View>(R.id.enter_pin_ok).performClick()
}

/**
 * Gives the PIN screen's message line as a plain String, so callers can compare it with ==.
 */
fun pinMessage(screen: EnterPinActivity) = screen.findViewById<TextView>(R.id.enter_pin_message).text.toString()

/** Brings up the PIN screen [from] just started. */
fun pinScreen(from: Activity): EnterPinActivity =
    Robolectric.buildActivity(EnterPinActivity::class.java, nextStarted(from, EnterPinActivity::class.java)).setup().get()

/** Whether [from] started the PIN screen since last asked. */
fun askedForPin(from: Activity): Boolean =
    generateSequence { shadowOf(from).nextStartedActivity }.any { it.component?.className == EnterPinActivity::class.java.name }

/** Turns the PIN lock on in [settings]: the switch opens the PIN screen, the PIN is typed twice, the result comes back. */
fun choosePin(settings: SettingsActivity, pin: String) {
    // The click only queues the PIN screen's intent. nextStarted waits for it, and the screen is
    // built from that same intent, so the result below can be matched to it.
    settings.findViewById<View>(R.id.settings_pin_lock).performClick()
    val intent = nextStarted(settings, EnterPinActivity::class.java)
    val screen = Robolectric.buildActivity(EnterPinActivity::class.java, intent).setup().get()
    typePin(screen, pin)
    typePin(screen, pin)
    // The PIN screen's shadow keeps the result code and intent the screen set. receiveResult hands
    // them to settings as onActivityResult would, keyed by the intent that started the screen.
    val result = shadowOf(screen)
    shadowOf(settings).receiveResult(intent, result.resultCode, result.resultIntent)
}

/** The settings screen as a user opens it from the account form's settings button, for the address [serverUrl]. */
fun openSettings(main: MainActivity, serverUrl: String): SettingsActivity {
    openAccountForm(main, serverUrl)
    // Non-null because openAccountForm returns only once the account form is the top fragment with
    // a view; the settings button is on that form.
    topFragmentView(main)!!.findViewById<View>(R.id.settingsButton).performClick()
    return Robolectric.buildActivity(SettingsActivity::class.java, nextStarted(main, SettingsActivity::class.java)).setup().get()
}

/** The settings screen as a user opens it from the file screen's drawer. */
fun settingsFromDrawer(screen: ServerActivity): SettingsActivity {
    screen.findViewById<View>(R.id.drawer_settings).performClick()
    return Robolectric.buildActivity(SettingsActivity::class.java, nextStarted(screen, SettingsActivity::class.java)).setup().get()
}

/**
 * Signs alice in from the launcher and brings up the file screen; the launcher screen is paused as Android pauses it
 * when the file screen comes up.
 */
fun signInFromLauncher(serverUrl: String): Pair<ActivityController<MainActivity>, ActivityController<ServerActivity>> {
    val main = launchApp()
    openAccountForm(main.get(), serverUrl)
    submitLogin(main.get(), "alice", "secret")
    // The label names this wait in the timeout message if the file screen never starts.
    val intent = nextStarted(main.get(), ServerActivity::class.java, "the main file screen")
    // The launcher is paused and stopped before the file screen is built, so the two lifecycles
    // run in the order a device gives them.
    main.pause().stop()
    val screen = Robolectric.buildActivity(ServerActivity::class.java, intent).setup()
    // A fragment in the file screen's manager marks the first listing as in; returning earlier
    // would leave the test racing the network answer.
    waitFor(what = "the first listing") { screen.get().supportFragmentManager.fragments.isNotEmpty() }
    return main to screen
}

/** The row of the file [name] on the file screen, once it shows. */
fun fileRow(screen: ServerActivity, name: String): View {
    // Collects, depth first, every title view whose text equals name; the caller takes the first
    // one in tree order.
    fun titles(v: View): List<View> = when {
        v.id == R.id.file_cell_title && (v as TextView).text == name -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { titles(v.getChildAt(it)) }
        else -> emptyList()
    }
    var title: View? = null
    // The tree is searched again on every turn of the main looper until the listing has drawn the
    // row, and fails after waitFor's timeout.
    waitFor(what = "the row of $name") { title = titles(screen.window.decorView).firstOrNull(); title != null }
    var row = title!!.parent as View
    // Climbs from the title's parent to the first ancestor that holds the menu button; that
    // ancestor is the row. For example, title → text column → cell with dots stops at the cell.
    while (row.findViewById<View>(R.id.file_cell_dots) == null) row = row.parent as View
    return row
}

/** Opens the actions menu of the file [name] on the file screen, as its row's menu button does. */
fun fileMenu(screen: ServerActivity, name: String): Dialog {
    fileRow(screen, name).findViewById<View>(R.id.file_cell_dots).performClick()
    // The menu opens as a dialog, so the latest dialog Robolectric saw is the one this click
    // opened.
    return ShadowDialog.getLatestDialog()
}

/** Taps the file [name] on the file screen, which opens it. */
fun tapFile(screen: ServerActivity, name: String) {
    var row = fileRow(screen, name)
    // The row that holds the menu button need not carry the click listener, so this climbs to the
    // first ancestor that has one, which is the view whose tap opens the file.
    while (!row.hasOnClickListeners()) row = row.parent as View
    row.performClick()
}

/** Another client of alice's (a browser, say) downloads [path], which puts it among her recent files. */
fun openedElsewhere(serverUrl: String, path: String) {
    // Signs in over a plain HttpURLConnection, outside the app's OkHttp client, so the app's
    // interceptors and session play no part.
    val login = URL("$serverUrl/core/loginguest").openConnection() as HttpURLConnection
    login.doOutput = true
    login.outputStream.use { it.write("userid=alice&password=secret".toByteArray()) }
    // Keeps only the name=value part of the session cookie and drops attributes such as the path,
    // which a request's Cookie header does not carry.
    val cookie = login.getHeaderField("Set-Cookie").substringBefore(';')
    // Reads the login answer to its end so that exchange is finished before the download request
    // goes out.
    login.inputStream.use { it.readBytes() }
    // The path is form-encoded into the query, so a space becomes '+' and '/' becomes '%2F'.
    val get = URL("$serverUrl/core/downloadfile?filepath=" + URLEncoder.encode(path, "UTF-8")).openConnection()
    get.setRequestProperty("Cookie", cookie)
    get.getInputStream().use { it.readBytes() }
}

/**
 * True only for VISIBLE; a view that is INVISIBLE or GONE counts as not shown.
 */
fun shown(dialog: Dialog, id: Int) = dialog.findViewById<View>(id).visibility == View.VISIBLE
