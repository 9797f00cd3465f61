/*
 * Starts the app with a managed configuration Bundle, as application restrictions would supply it,
 * and checks what that configuration hides or blocks. Each test builds the bundle with managed and
 * launches with it. It then builds the ServerActivity the managed sign-in starts from the recorded
 * intent and checks which file menu items are shown. The last test checks that enforce_lock
 * without a PIN never reaches the file screen.
 */
package com.ixroren.android.accounts

import android.os.Bundle
import android.os.Looper
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.sharelink.makeShare
import com.ixroren.android.sharelink.openShareLink
import com.ixroren.android.sharelink.row
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.fileMenu
import com.ixroren.android.support.launchApp
import com.ixroren.android.support.openedElsewhere
import com.ixroren.android.support.nextStarted
import com.ixroren.android.support.shown
import com.ixroren.android.support.texts
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A device manager hands the app its configuration as application restrictions. */
@RunWith(RobolectricTestRunner::class)
class ManagedConfigTest {
    @get:Rule val server = TestServer()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every bundle holds alice's account, the TestServer address and the password. Each named flag
     * is added as true, and all other flags stay absent.
     */
    private fun managed(vararg flags: String) = Bundle().apply {
        putString("account", "alice"); putString("server", server.url); putString("password", "secret")
        flags.forEach { putBoolean(it, true) }
    }

    @Before fun freshStart() {
        // The media sync service is kept in the app's state, which outlives a test: each test starts the app as a
        // new process does, without one.
        AppState.getInstance().mediaSyncService = null
    }

    @Test
    fun managedAccountSignsInAndTheFeaturesItNamesAreHidden() {
        server.file("alice", "report.txt").apply { parentFile!!.mkdirs(); writeText("Q3") }
        openedElsewhere(server.url, "/alice/report.txt")
        val main = launchApp(managed("disable_share", "disable_openwith", "disable_download")).get()
        val intent = nextStarted(main, ServerActivity::class.java, "the managed sign-in")
        // Checked before the file screen exists: the managed sign-in must have left no dialog
        // showing.
        assertFalse("a second sign-in left a dialog up", ShadowDialog.getShownDialogs().any { it.isShowing })
        val screen = Robolectric.buildActivity(ServerActivity::class.java, intent).setup().get()

        val menu = fileMenu(screen, "report.txt")
        assertFalse(shown(menu, R.id.file_menu_share))
        assertFalse(shown(menu, R.id.file_menu_open_with))
        assertFalse("download shown once media sync had its turn", shown(menu, R.id.file_menu_download))
        assertTrue("favourites are not named", shown(menu, R.id.file_menu_star))
    }

    @Test
    fun favouritesAndEditStayHiddenAfterAPublicShareIsBrowsed() {
        server.file("alice", "pub/report.txt").apply { parentFile!!.mkdirs(); writeText("Q3") }
        openedElsewhere(server.url, "/alice/pub/report.txt")
        val link = makeShare(server, "/alice/pub")
        val main = launchApp(managed("disable_favs", "disable_edit")).get()
        val intent = nextStarted(main, ServerActivity::class.java, "the managed sign-in")
        val screen = Robolectric.buildActivity(ServerActivity::class.java, intent).setup().get()
        // The share link is browsed after sign-in. The file screen's menu for the same name must
        // still hide what the flags named.
        val share = openShareLink(link)
        waitFor(what = "the shared folder") { row(share, "report.txt") != null }

        val menu = fileMenu(screen, "report.txt")
        // Copy, move, rename and delete must be hidden along with star under these two flags; the
        // entry name labels any failure.
        for (id in listOf(R.id.file_menu_star, R.id.file_menu_copy, R.id.file_menu_move, R.id.file_menu_rename, R.id.file_menu_delete))
            assertFalse(screen.resources.getResourceEntryName(id), shown(menu, id))
        assertTrue("download is not named", shown(menu, R.id.file_menu_download))
    }

    @Test
    fun enforcedLockWithoutAPinStopsTheManagedSignIn() {
        // The first start saves the managed account and asks for a session twice; the second notice waits in the
        // snackbar queue only by a weak reference, which a garbage collection may clear. The next start, with a fresh
        // queue as launchApp gives, asks once.
        val first = launchApp(managed("enforce_lock")).get()
        first.finish()
        // Only this second start is watched for the passcode notice.
        val main = launchApp(managed("enforce_lock")).get()
        waitFor(what = "the passcode notice") {
            texts(main.window.decorView).contains(app.getString(R.string.rmc_require_passcode))
        }
        // For three seconds both starts are checked for a started ServerActivity.
        // nextStartedActivity takes one recorded intent per call, so each start is examined once.
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            for (start in listOf(first, main)) {
                // Null means nothing was started in this pass, which passes the check.
                val started = shadowOf(start).nextStartedActivity
                assertFalse("signed in without a PIN", started?.component?.className == ServerActivity::class.java.name)
            }
            Thread.sleep(20)
        }
    }
}
