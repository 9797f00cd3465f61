/*
 * Tests the file screen's dashboard and its navigation drawer after a sign-in. Files are put on
 * the local test server, then opened and starred through asAlice, so the dashboard's recent and
 * starred sections have content, and the expected rows follow from that order. The tests cover
 * section contents and Show all, that a recreated activity keeps the starred list, the drawer's
 * usage and share counts and its page links, and that sign-out drops the saved account. AppState
 * is reset before each test so one test's state does not reach the next.
 */
package com.ixroren.android.browse

import com.ixroren.android.support.asAlice
import android.view.View
import android.widget.TextView
import com.ixroren.android.AppState
import com.ixroren.android.PreferenceStore
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.activity.SettingsActivity
import com.ixroren.android.fragment.DashboardFragment
import com.ixroren.android.fragment.FolderListFragment
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.nextStarted
import com.ixroren.android.support.put
import com.ixroren.android.support.signIn
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule val server = TestServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun freshState() = AppState.getInstance().reset()

    /** Four files, opened (downloaded) f1 to f4, so f4 is the most recent, and starred f1 to f4. */
    private fun fourRecentAndStarred() {
        // Each file holds "text n", six bytes long, so the four files make the 24 B the drawer
        // reports.
        for (n in 1..4) put(server, "Docs/f$n.txt", "text $n")
        // All four downloads run, f1 to f4, before the starring calls, which makes f4 the newest
        // download.
        asAlice(server, *(1..4).map { "core/downloadfile?filepath=/alice/Docs/f$it.txt" }.toTypedArray(),
            *(1..4).map { "core/setfavorite?name=/alice/Docs/f$it.txt" }.toTypedArray())
    }

    @Test
    fun dashboardShowsTopFoldersThreeRecentThreeStarredAndShowAll() {
        fourRecentAndStarred()
        val controller = signIn(server.url)
        val screen = controller.get()

        // Ten rows: the all-files header and its tile row, the recent header and three files, and
        // the starred header and three files.
        waitFor(what = "the dashboard's sections, were ${rows(screen)}") { rows(screen).size == 10 }
        val rows = rows(screen).map { it.first() }
        // Recent shows the newest first (f4, f3, f2), while starred shows f1, f2, f3. The fourth
        // file of each section is left for Show all.
        assertEquals(listOf(app.getString(R.string.dashboard_all_files_title), "My Files",
            app.getString(R.string.dashboard_recent_title), "f4.txt", "f3.txt", "f2.txt",
            app.getString(R.string.starred_label), "f1.txt", "f2.txt", "f3.txt"), rows)
        // The second row is the tile row holding the three top folders.
        assertEquals(listOf("My Files", "Shared with me", "Team Folders"), rows(screen)[1])

        // "Show all" of the recent section opens the whole recent list
        row(screen, app.getString(R.string.dashboard_recent_title)).findViewById<View>(R.id.dashboard_section_header_show_all).performClick()
        // The full recent list holds all four files with f1 first, unlike the section's
        // newest-first order.
        screen.listed("f1.txt", "f2.txt", "f3.txt", "f4.txt")
        assertEquals(app.getString(R.string.recent), title(screen))
        assertTrue(page(screen) is FolderListFragment)

        // back to the dashboard, then the starred section's "Show all"
        screen.onBackPressed()
        row(screen, app.getString(R.string.starred_label)).findViewById<View>(R.id.dashboard_section_header_show_all).performClick()
        waitFor(what = "the starred list") { title(screen) == app.getString(R.string.starred_label) && names(screen).size == 4 }

        // a rotation keeps the starred list
        val turned = controller.recreate().get()
        waitFor(what = "the starred list after a rotation") { page(turned)?.view?.let { com.ixroren.android.support.row(it, "f4.txt") } != null }
    }

    @Test
    fun sectionsWithNothingRecentOrStarredSaySo() {
        val screen = signIn(server.url).get()
        // With nothing recent or starred, each section is a header plus one placeholder row, six
        // rows in all, and rows 3 and 5 are the placeholders.
        waitFor(what = "the empty sections") { rows(screen).size == 6 }
        assertEquals(listOf(app.getString(R.string.dashboard_no_recent)), rows(screen)[3])
        assertEquals(listOf(app.getString(R.string.dashboard_no_starred)), rows(screen)[5])
    }

    @Test
    fun drawerShowsUsageAndSharesAndOpensEachPage() {
        fourRecentAndStarred()
        val shares = asAlice(server, "app/websharepro/quickshare?sharelocation=/alice/Docs/f1.txt",
            "app/websharepro/quickshare?sharelocation=/alice/Docs/f2.txt")
        // The second share's id is read from the XML reply to its quickshare call.
        val old = Regex("<shareid>(.*?)</shareid>").find(shares[1])!!.groupValues[1]
        // Backdating the second share's validity is what gives the drawer's share line its 2 and
        // 1.
        asAlice(server, "app/websharepro/updateshare?shareid=$old&validityPeriod=2000-01-01")
        val screen = signIn(server.url).get()
        val drawerText = { id: Int -> screen.findViewById<TextView>(id).text.toString() }

        screen.findViewById<View>(R.id.toolbar_menu).performClick()
        // The counts load after the drawer opens, so both lines are waited for before the exact
        // text is compared.
        waitFor(what = "the drawer's counts") { drawerText(R.id.right_layout_shares).isNotEmpty() && drawerText(R.id.drawer_files).isNotEmpty() }
        assertEquals(app.getString(R.string.drawer_counts_files, "4", "1", "24 B", "Unlimited"), drawerText(R.id.drawer_files))
        assertEquals(app.getString(R.string.drawer_counts_shares, 2, 1), drawerText(R.id.right_layout_shares))
        assertEquals("alice", drawerText(R.id.drawer_name))

        screen.findViewById<View>(R.id.drawer_recent).performClick()
        screen.listed("f1.txt", "f2.txt", "f3.txt", "f4.txt")
        assertEquals(app.getString(R.string.recent), title(screen))
        // Unstarring f4 on the server means the next starred list has three files, which shows
        // that the page reloads rather than reusing the earlier list.
        asAlice(server, "core/unsetfavorite?name=/alice/Docs/f4.txt")
        screen.findViewById<View>(R.id.drawer_starred).performClick()
        screen.listed("f1.txt", "f2.txt", "f3.txt")
        assertEquals(app.getString(R.string.starred_label), title(screen))
        screen.findViewById<View>(R.id.drawer_dashboard).performClick()
        // Still ten rows: recent is unchanged, and starred still has three files to show.
        waitFor(what = "the dashboard") { page(screen) is DashboardFragment && rows(screen).size == 10 }

        screen.findViewById<View>(R.id.drawer_settings).performClick()
        nextStarted(screen, SettingsActivity::class.java)

        // offline files: the file screen starts again over the device's offline copies
        screen.findViewById<View>(R.id.drawer_offline).performClick()
        nextStarted(screen, ServerActivity::class.java)
        assertTrue(screen.isFinishing && AppState.getInstance().isBrowsingOffline)
    }

    @Test
    fun signOutForgetsTheSavedAccount() {
        val screen = signIn(server.url).get()
        // Reads the stored account string directly; mode 0 is private.
        val saved = { PreferenceStore(app, app.getSharedPreferences("Wexfgearq", 0)).getString("MAIN_ACCOUNT_PREF_KEY", null) }
        assertNotNull(saved())
        screen.findViewById<View>(R.id.drawer_logout).performClick()
        assertNull(saved())
        assertTrue(screen.isFinishing)
    }
}
