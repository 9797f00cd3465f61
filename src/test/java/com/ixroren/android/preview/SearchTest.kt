package com.ixroren.android.preview

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.fragment.WriteNoteFragment
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.put
import com.ixroren.android.support.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val server = TestServer()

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
        assertTrue(shown.toString(), shown.containsAll(listOf("alpha report.txt", "beta.txt", "the report is late")))
        assertFalse(shown.toString(), "gamma.txt" in shown)

        tap(screen, "beta.txt")
        val note = top<WriteNoteFragment>(screen).requireView()
        assertEquals("the report is late", note.findViewById<EditText>(R.id.write_note_text).text.toString())
    }

    @Test
    fun aFolderFoundOpensAsTheFolderItsMenuActsOn() {
        put(server, "docs/reports/q3.txt", "q3")
        val screen = openFolder(server)
        screen.findViewById<View>(R.id.toolbar_search).performClick()
        searchFor(screen, "repo")
        tap(screen, "reports")
        waitShown(screen, "q3.txt")
        screen.findViewById<View>(R.id.toolbar_folder_actions).performClick()
        assertEquals("reports", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.folder_menu_title).text.toString())
        assertEquals("entries left on the back stack", 0, screen.supportFragmentManager.backStackEntryCount)
    }
}
