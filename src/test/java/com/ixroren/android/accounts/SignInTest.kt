/*
 * Covers plain sign-in with account name and password, start-screen address handling, the form's
 * error messages, automatic sign-in from the saved account, sign-out, and offline browsing without
 * signing in. Top-level helpers, shared with the other sign-in tests, read the saved account from
 * the preferences file the app uses, check whether the file screen was started, and wait for a
 * message bar text. Each test launches the app fresh against a local test server. Success is
 * judged by the next started ServerActivity, by what is saved in preferences, and by AppState.
 */
package com.ixroren.android.accounts

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixroren.android.AccountInfo
import com.ixroren.android.AppState
import com.ixroren.android.PreferenceStore
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.fragment.StartFragment
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.closeSnackbar
import com.ixroren.android.support.launchApp
import com.ixroren.android.support.nextStarted
import com.ixroren.android.support.openAccountForm
import com.ixroren.android.support.signIn
import com.ixroren.android.support.snackbars
import com.ixroren.android.support.submitLogin
import com.ixroren.android.support.topFragmentView
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

/** The saved account, read as the app reads it; null when none is saved. */
fun savedSignIn(): AccountInfo? {
    val app = RuntimeEnvironment.getApplication()
    // Goes through PreferenceStore rather than raw SharedPreferences, so the value is read exactly
    // as the app stores it.
    val store = PreferenceStore(app, app.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE))
    // A missing key gives null; otherwise the stored string is parsed back into an AccountInfo.
    return store.getString("MAIN_ACCOUNT_PREF_KEY", null)?.let { AccountInfo(it) }
}

/**
 * nextStartedActivity removes one recorded intent per call and gives null when none is left, which
 * ends the sequence. any() stops at the first ServerActivity, so any intents after it stay
 * recorded.
 */
fun startedFileScreen(from: Activity) =
    generateSequence { shadowOf(from).nextStartedActivity }.any { it.component?.className == ServerActivity::class.java.name }

/**
 * Polls the activity's shown snackbar texts until one equals text exactly.
 */
fun waitMessageBar(activity: Activity, text: String) = waitFor(what = "message \"$text\"") { text in snackbars(activity) }

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val server = TestServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun signInWithUserAndPasswordOpensTheFileScreen() {
        val main = launchApp().get()
        // The trailing slash checks that the form shows the address with it stripped.
        openAccountForm(main, server.url + "/")
        assertEquals(server.url, topFragmentView(main)!!.findViewById<TextView>(R.id.accountInputServer).text.toString())
        submitLogin(main, "alice", "secret")

        nextStarted(main, ServerActivity::class.java)
        assertEquals("alice", savedSignIn()!!.account)
        assertEquals(server.url, savedSignIn()!!.server)
        // AppState keeps the server address and the login parameters, including the email the
        // server returned.
        assertEquals(server.url, AppState.getInstance().remoteUrl)
        assertEquals("alice@example.com", AppState.getInstance().loginParams["email"])
        // the process start planted the file log and made the transfer channel
        assertTrue(File(app.filesDir, "logs.txt").readText().contains("Login succeeded"))
        assertNotNull((app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotificationChannel("fc_default_channel"))
    }

    @Test
    fun startScreenNeedsAnAddressAndCompletesIt() {
        val main = launchApp().get()
        main.findViewById<View>(R.id.start_continue_button).performClick()
        // With the address empty, continue sets an error on the input and the start screen stays
        // on top.
        assertEquals(app.getString(R.string.start_screen_server_required), main.findViewById<EditText>(R.id.start_server_input).error)
        assertTrue(main.supportFragmentManager.fragments.last() is StartFragment)

        openAccountForm(main, " files.example.com/ ")
        assertEquals("https://files.example.com", topFragmentView(main)!!.findViewById<TextView>(R.id.accountInputServer).text.toString())
    }

    @Test
    fun incompleteFormWrongPasswordAndUnreachableServerShowTheirErrors() {
        val main = launchApp().get()
        openAccountForm(main, server.url)
        // A password of a single space counts as missing, so the app refuses before contacting the
        // server.
        submitLogin(main, "alice", " ")
        waitMessageBar(main, app.getString(R.string.incomplete_account_info))
        // Each message is closed so that the next wait can only be met by the newer message.
        closeSnackbar(main, app.getString(R.string.incomplete_account_info))

        submitLogin(main, "alice", "wrong")
        waitMessageBar(main, "Invalid username or password")
        assertNull(savedSignIn())
        closeSnackbar(main, "Invalid username or password")

        // Binding to port 0 picks a free port, and use closes it again, so nothing listens there
        // when the app connects.
        val closed = ServerSocket(0).use { it.localPort }
        // Back leaves the form so it can be opened again with the new address.
        main.onBackPressed()
        openAccountForm(main, "http://127.0.0.1:$closed")
        submitLogin(main, "alice", "secret")
        waitMessageBar(main, app.getString(R.string.failed_contacting_server))
        // Drains the recorded intents and finds no file screen among them.
        assertFalse(startedFileScreen(main))
    }

    @Test
    fun returningToTheAppSignsInAgainWithTheSavedAccount() {
        // signIn leaves an account saved, which the relaunch below must find.
        signIn(server.url)
        val again = launchApp().get()
        val form = topFragmentView(again)!!
        // The form shows the saved account name filled in while the sign-in runs again on its own.
        assertEquals("alice", form.findViewById<EditText>(R.id.accountInput).text.toString())
        nextStarted(again, ServerActivity::class.java)
    }

    @Test
    fun signingOutRemovesTheAccountAndTheStartScreenShows() {
        val screen = signIn(server.url).get()
        screen.findViewById<View>(R.id.drawer_logout).performClick()
        // Logout finishes the file screen and removes the saved account before the click returns,
        // so no wait is needed.
        assertTrue(screen.isFinishing)
        assertNull(savedSignIn())

        val again = launchApp().get()
        waitFor(what = "the start screen") { again.supportFragmentManager.fragments.lastOrNull() is StartFragment }
    }

    @Test
    fun offlineFilesCanBeBrowsedWithoutSigningIn() {
        // A folder holding a file under offline in the app's files is what lets the form offer its
        // offline button.
        val folder = File(app.filesDir, "offline/127.0.0.1 (alice)/Reports")
        folder.mkdirs()
        File(folder, "q1.txt").writeText("numbers")
        val main = launchApp().get()
        openAccountForm(main, server.url)
        val button = topFragmentView(main)!!.findViewById<View>(R.id.offlineFilesButton)
        // The button only becomes visible later, after the app has looked for offline files.
        waitFor(what = "the offline files button") { button.visibility == View.VISIBLE }
        button.performClick()

        val intent = nextStarted(main, ServerActivity::class.java)
        assertTrue(AppState.getInstance().isBrowsingOffline)
        // Robolectric only records started intents, so the intent is built into a real
        // ServerActivity here.
        val screen = Robolectric.buildActivity(ServerActivity::class.java, intent).setup().get()
        waitFor(what = "the offline folder listed") {
            com.ixroren.android.support.texts(screen.window.decorView).contains("127.0.0.1 (alice)")
        }
        // Browsing offline saves no account.
        assertNull(savedSignIn())
    }
}
