/*
 * Robolectric tests of the search screen, run against a local TestServer rule, with app state
 * reset before each test. Each test puts files on the server, opens a folder screen, presses the
 * toolbar's search button and then drives SearchFragment by clicks. It waits on shown texts or
 * snackbars before asserting. The cases are a full search whose result opens as a note, a poll
 * whose connection is cut and then rerun from refresh, a past-terms request that fails after the
 * screen closed, and a found folder that becomes the current folder.
 */
package com.ixroren.android.preview

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.fragment.SearchFragment
import com.ixroren.android.fragment.WriteNoteFragment
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.lostConnection
import com.ixroren.android.support.put
import com.ixroren.android.support.snackbars
import com.ixroren.android.support.texts
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val server = TestServer()

    /**
     * AppState is a singleton shared by all tests, so without this reset a session or pending work
     * from an earlier test would leak into the next one.
     */
    @Before fun freshState() = AppState.getInstance().reset()

    @Test
    fun aPastTermRunsTheServersSearchToItsEndAndAResultOpens() {
        put(server, "docs/alpha report.txt", "quarterly numbers")
        put(server, "docs/beta.txt", "the report is late")
        put(server, "docs/gamma.txt", "nothing here")
        asUser(server, "alice", "secret", "core/dosearch?searchstring=report&searchloc=/alice")
        val screen = openFolder(server)

        screen.findViewById<View>(R.id.toolbar_search).performClick()
        tap(screen, "report")
        val shown = texts(waitShown(screen, screen.getString(R.string.search_results, "report")))
        // "alpha report.txt" matches by its name and "beta.txt" matches by its content "the report
        // is late". "gamma.txt" matches neither, so it must be absent.
        assertTrue(shown.toString(), shown.containsAll(listOf("alpha report.txt", "beta.txt", "the report is late")))
        assertFalse(shown.toString(), "gamma.txt" in shown)

        tap(screen, "beta.txt")
        // Tapping the content match opens it in WriteNoteFragment, and the editor must hold the
        // file's full text.
        val note = top<WriteNoteFragment>(screen).requireView()
        assertEquals("the report is late", note.findViewById<EditText>(R.id.write_note_text).text.toString())
    }

    @Test
    fun aSearchCutOffWhilePolledRunsAgainFromRefresh() {
        put(server, "docs/alpha report.txt", "x")
        val screen = openFolder(server)
        var asked = 0
        // The predicate is true only on its second call (asked goes 1, then 2), so only that one
        // matching request is cut off.
        lostConnection("core/dosearch") { ++asked == 2 } // the first poll
        screen.findViewById<View>(R.id.toolbar_search).performClick()
        val search = top<SearchFragment>(screen).requireView()
        search.findViewById<EditText>(R.id.fragment_search_field).setText("report")
        search.findViewById<View>(R.id.search_button).performClick()
        // Refresh is pressed only after the failure snackbar is shown, so it reruns a search that
        // really ended in failure.
        waitFor(what = "the failure told") { screen.getString(R.string.search_fail) in snackbars(screen) }
        // On this third matching request asked reaches 3, the predicate is false, and the search
        // runs to its results.
        search.findViewById<View>(R.id.fragment_search_refresh_button).performClick()
        assertTrue("alpha report.txt" in texts(waitShown(screen, screen.getString(R.string.search_results, "report"))))
    }

    @Test
    fun theListOfPastTermsFailingAfterTheUserLeftIsDropped() {
        val screen = openFolder(server)
        // The two latches: sent tells the test the request was made, and left holds the failure
        // back until the search screen is gone. The 10-second await keeps a stuck run from
        // blocking forever.
        val sent = CountDownLatch(1)
        val left = CountDownLatch(1)
        lostConnection("core/searchtermsearch") { sent.countDown(); left.await(10, TimeUnit.SECONDS) }
        screen.findViewById<View>(R.id.toolbar_search).performClick()
        waitFor(what = "the past terms asked for") { sent.count == 0L }
        screen.onBackPressed()
        // The fragment must be removed before the held request is released, or the failure would
        // reach a live screen.
        waitFor(what = "the search screen gone") { screen.supportFragmentManager.fragments.none { it is SearchFragment } }
        left.countDown()
        waitFor(what = "the failure handled") {
            // The wait ends only when OkHttp has no running calls and the main looper is idle, so
            // any failure callback has already run before the assertion.
            AppState.getInstance().httpClient.dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle
        }
        assertFalse(screen.getString(R.string.search_term_fail) in snackbars(screen))
    }

    @Test
    fun aFolderFoundOpensAsTheFolderItsMenuActsOn() {
        put(server, "docs/reports/q3.txt", "q3")
        val screen = openFolder(server)
        screen.findViewById<View>(R.id.toolbar_search).performClick()
        // "repo" is only a prefix, yet it finds the folder "reports".
        searchFor(screen, "repo")
        tap(screen, "reports")
        waitShown(screen, "q3.txt")
        screen.findViewById<View>(R.id.toolbar_folder_actions).performClick()
        assertEquals("reports", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.folder_menu_title).text.toString())
        // Opening the found folder must leave no back-stack entries, so the search screen does not
        // linger under the folder.
        assertEquals("entries left on the back stack", 0, screen.supportFragmentManager.backStackEntryCount)
    }
}
