/*
 * Feeds remote commands to the app through a per-user queue file in the TestServer's data folder
 * and checks what the app does with them. queueCommands appends lines to that file. acknowledged
 * holds when every line has become blank, which is how the tests read an acknowledgment. Each test
 * triggers a fetch by signing in or by calling onRmcTick on the file screen, then checks the
 * screen, files or uploads that follow.
 */
package com.ixroren.android.accounts

import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.closeSnackbar
import com.ixroren.android.support.fileMenu
import com.ixroren.android.support.launchApp
import com.ixroren.android.support.openedElsewhere
import com.ixroren.android.support.nextStarted
import com.ixroren.android.support.openAccountForm
import com.ixroren.android.support.shown
import com.ixroren.android.support.signInFromLauncher
import com.ixroren.android.support.submitLogin
import com.ixroren.android.support.texts
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The server queues remote commands for a user; the app fetches them at sign-in and on its timer. */
@RunWith(RobolectricTestRunner::class)
class RemoteCommandTest {
    @get:Rule val server = TestServer()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the path follows server.data as the rule sets it up for each test.
     */
    private val queue get() = File(server.data, "rmc/alice.txt")

    private fun queueCommands(vararg lines: String) {
        queue.parentFile!!.mkdirs()
        // Each line ends with a newline, so later calls append whole lines after earlier ones.
        queue.appendText(lines.joinToString("\n", postfix = "\n"))
    }

    /**
     * Also true for an empty file; readLines throws if the file does not exist.
     */
    private fun acknowledged() = queue.readLines().all { it.isBlank() }

    @Test
    fun commandsQueuedForTheUserRunAtSignInAndAreAcknowledged() {
        server.file("alice", "report.txt").apply { parentFile!!.mkdirs(); writeText("Q3") }
        openedElsewhere(server.url, "/alice/report.txt")
        // A line is a code, optionally followed by a colon and text. Here the first line's text
        // must later appear on screen.
        queueCommands("10000:Maintenance tonight", "10009")
        val main = launchApp().get()
        openAccountForm(main, server.url)
        submitLogin(main, "alice", "secret")

        // The file screen is expected only after the message, so the text is looked for on the
        // launcher's window.
        val intent = nextStarted(main, ServerActivity::class.java, "the file screen after the message")
        assertTrue(texts(main.window.decorView).contains("Maintenance tonight"))
        assertTrue(acknowledged())
        val menu = fileMenu(Robolectric.buildActivity(ServerActivity::class.java, intent).setup().get(), "report.txt")
        assertFalse(shown(menu, R.id.file_menu_share))
        assertTrue(shown(menu, R.id.file_menu_open_with))
    }

    @Test
    fun remoteWipeOnTheTimerClearsTheDeviceAndLeavesTheFileScreen() {
        val (_, screen) = signInFromLauncher(server.url)
        // A file placed under the app's offline folder for alice, which the wipe must remove.
        val offline = File(app.filesDir, "offline/alice/notes.txt").apply { parentFile!!.mkdirs(); writeText("kept offline") }
        queueCommands("10001")

        // Calls the timer handler directly instead of waiting for the timer.
        screen.get().onRmcTick()
        waitFor(what = "the file screen to close") { screen.get().isFinishing }
        assertTrue(texts(screen.get().window.decorView).contains(app.getString(R.string.rmc_remote_wipe)))
        assertFalse(offline.exists())
        assertTrue(acknowledged())
    }

    @Test
    fun passcodeRequiredLetsTheSessionGoOnOnlyWithAPin() {
        val (_, screen) = signInFromLauncher(server.url)
        // Sets IS_LOCKED directly in the lock preferences file instead of choosing a PIN.
        val lockPrefs = app.getSharedPreferences("WEfewetg", 0)
        lockPrefs.edit().putBoolean("IS_LOCKED", true).commit()
        // The second line shows whether processing went past the first, because its text appears
        // only if the session was allowed to go on.
        queueCommands("10010", "10000:past the passcode check")
        screen.get().onRmcTick()
        waitFor(what = "the next command") { texts(screen.get().window.decorView).contains("past the passcode check") }
        assertFalse(screen.get().isFinishing)
        closeSnackbar(screen.get(), "past the passcode check")

        // With the lock flag off, the same command must close the file screen.
        lockPrefs.edit().putBoolean("IS_LOCKED", false).commit()
        queueCommands("10010")
        screen.get().onRmcTick()
        waitFor(what = "the file screen to close") { screen.get().isFinishing }
        assertTrue(texts(screen.get().window.decorView).contains(app.getString(R.string.rmc_require_passcode)))
    }

    @Test
    fun sendLogsUploadsACopyOfTheLogFile() {
        queueCommands("10012")
        signInFromLauncher(server.url)
        var log: File? = null
        waitFor(what = "the uploaded log") {
            // The upload is looked for in alice's top folder by its name prefix and .log ending.
            log = server.file("alice", "").listFiles()?.firstOrNull { it.name.startsWith("Android_alice_") && it.name.endsWith(".log") }
            log != null
        }
        // The copy must hold the app's startup line with the package name.
        assertTrue(log!!.readText().contains("Starting... ${app.packageName}"))
        assertTrue(acknowledged())
    }
}
