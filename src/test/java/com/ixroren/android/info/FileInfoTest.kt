/*
 * Checks the four tabs of a file's information screen against a TestServer whose data the tests
 * write directly or through asUser requests. info opens the screen from an entry's menu and
 * selects a tab. shows then polls until every expected text is on screen, laying the activity out
 * on each try so that newly bound rows have views. settled waits until the app's OkHttp dispatcher
 * has no running call and the main looper is idle, so a test checks the server, or ends, only
 * after every request and its callback have finished.
 */
package com.ixroren.android.info

import com.ixroren.android.support.snackbars
import com.ixroren.android.support.views
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.fragment.FileInfoFragment
import com.ixroren.android.preview.asUser
import com.ixroren.android.preview.entryMenu
import com.ixroren.android.preview.openFolder
import com.ixroren.android.preview.tap
import com.ixroren.android.preview.top
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.layOut
import com.ixroren.android.support.lostConnection
import com.ixroren.android.support.put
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FileInfoTest {
    @get:Rule val server = TestServer()

    @Before fun freshState() = AppState.getInstance().reset()

    /** Opens the information screen of [name] from its menu's info button, on [tab] (0 details ... 3 metadata). */
    private fun info(screen: ServerActivity, name: String, tab: Int = 0): View {
        entryMenu(screen, name).findViewById<View>(R.id.file_menu_info).performClick()
        val view = top<FileInfoFragment>(screen).requireView()
        // getTabAt returns null for an index past the last tab, so a tab outside 0 to 3 fails here
        // at once.
        view.findViewById<TabLayout>(R.id.file_info_tabs).getTabAt(tab)!!.select()
        return view
    }

    /** The texts [view] shows once they hold all of [expected]. */
    private fun shows(view: View, vararg expected: String): List<String> {
        val activity = view.context as android.app.Activity
        waitFor(what = "${expected.toList()} in ${texts(view)}") { layOut(activity); texts(view).containsAll(expected.toList()) }
        return texts(view)
    }

    /** The metadata list of [view], if made, laid out alone on a phone-sized screen so that it makes every row. */
    private fun metadataRows(view: View) = view.findViewById<RecyclerView>(R.id.fragment_metadata_recyclerview)?.also { layOut(it) }

    /**
     * Several views can share an id, as list rows do; the first one actually shown is taken, and
     * if none is shown the call throws.
     */
    private fun visible(root: View, id: Int) = views(root).first { it.id == id && it.isShown }

    /** Waits until the app has no request out and nothing due on the main thread. */
    private fun settled() = waitFor(what = "the screen settled") {
        AppState.getInstance().httpClient.dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle
    }

    @Test
    fun detailsShowTheFileWithItsRetentionPolicyOrNone() {
        // The colon-separated fields give a policy on /alice/legal. contract.txt lies under that
        // folder and note.txt, under misc, does not, and the two checks contrast exactly this.
        File(server.data, "retention.txt").writeText("/alice/legal:Keep a year:Legal hold:2999-01-01\n")
        put(server, "legal/contract.txt", "twelve bytes")
        put(server, "misc/note.txt", "x")
        val screen = openFolder(server, "legal")

        val shown = shows(info(screen, "contract.txt"), "contract.txt", "Keep a year", "Legal hold", "2999-01-01")
        // "twelve bytes" has 12 characters, so the size line starts with "12 B - ".
        assertTrue(shown.toString(), shown.containsAll(listOf("alice", "legal")) && shown.any { it.startsWith("12 B - ") })
        assertFalse(screen.getString(R.string.label_no_retention_policy) in shown)

        // Two backs close the information screen and then leave legal, so that misc can be tapped
        // in the parent folder.
        screen.onBackPressed()
        screen.onBackPressed()
        tap(screen, "misc")
        shows(info(screen, "note.txt"), "note.txt", screen.getString(R.string.label_no_retention_policy))
    }

    @Test
    fun activityListsWhatWasDoneToTheFile() {
        put(server, "docs/plan.txt", "plan")
        val screen = openFolder(server, "docs")
        // Opening the note downloads the file as alice, which gives the activity tab its
        // downloaded entry; the back press returns to the folder before the menu is used.
        tap(screen, "plan.txt")
        waitFor(what = "the opened note") { screen.supportFragmentManager.fragments.last().javaClass.simpleName == "WriteNoteFragment" }
        screen.onBackPressed()

        shows(info(screen, "plan.txt", 1), "alice", screen.getString(R.string.activity_downloaded))
    }

    @Test
    fun commentsAreListedAddedAndRemoved() {
        put(server, "docs/plan.txt", "plan")
        // The comment is added on the server before the screen opens. It is added as alice, who is
        // also the signed-in user, so the screen labels it as the user's own.
        asUser(server, "alice", "secret", "core/addcommentforitem?fullpath=/alice/docs/plan.txt&text=first%20draft")
        val screen = openFolder(server, "docs")
        val view = info(screen, "plan.txt", 2)
        shows(view, "first draft", screen.getString(R.string.comments_you))

        view.findViewById<EditText>(R.id.comments_layout_add_comment_input).setText("looks good")
        view.findViewById<View>(R.id.comments_layout_add_comment_button).performClick()
        shows(view, "first draft", "looks good")
        // The server is asked directly, so the check covers the stored comment and not only the
        // screen; its reply holds the text as looks%20good.
        assertTrue(asUser(server, "alice", "secret", "core/getcommentsforitem?fullpath=/alice/docs/plan.txt")[0].contains("looks%20good"))

        visible(view, R.id.comment_delete).performClick()
        // Deleting asks for confirmation in a dialog, and its positive button carries the delete
        // out.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive_action).performClick()
        waitFor(what = "the comment gone") { layOut(screen); "first draft" !in texts(view) }
        // Exactly one of the two comments remains on screen.
        assertEquals(listOf("looks good"), texts(view).filter { it == "looks good" || it == "first draft" })
        assertFalse(asUser(server, "alice", "secret", "core/getcommentsforitem?fullpath=/alice/docs/plan.txt")[0].contains("first"))
    }

    @Test
    fun commentsFailingAfterTheUserLeftAreDropped() {
        put(server, "docs/plan.txt", "plan")
        val screen = openFolder(server, "docs")
        val sent = CountDownLatch(1)
        val left = CountDownLatch(1)
        // The block for the comments request counts down sent and then waits until left opens or
        // 10 s pass, so any reply can come only after the screen is gone.
        lostConnection("core/getcommentsforitem") { sent.countDown(); left.await(10, TimeUnit.SECONDS) }
        info(screen, "plan.txt", 2)
        waitFor(what = "the comments asked for") { sent.count == 0L }
        screen.onBackPressed()
        waitFor(what = "the information screen gone") { screen.supportFragmentManager.fragments.none { it is FileInfoFragment } }
        // The held request is released only now. The test passes when the late failure and its
        // callback finish, under settled, without throwing on the closed screen.
        left.countDown()
        settled()
    }

    @Test
    fun aMetadataSetIsAddedItsValueSavedAndTheSetRemoved() {
        // The add row's spinner turns while it loads; frames come as the clock moves, as on a device, and not a
        // frame per turn within one idle, which would run the saved message's time out before it is seen.
        ShadowChoreographer.setPaused(true)
        put(server, "docs/plan.txt", "plan")
        val screen = openFolder(server, "docs")
        val view = info(screen, "plan.txt", 3)
        shows(view, "Color Tag", "Add")

        (visible(view, R.id.metadata_add_spinner) as Spinner).setSelection(1)
        // With the second set chosen in the add spinner, the add button brings in its rows:
        // Document, Author and Status.
        visible(view, R.id.metadata_add_button).performClick()
        shows(view, "Document", "Author", "Status")
        settled() // the rows laid out; the Status spinner's first selection, no choice of the user's, saves nothing

        (visible(view, R.id.metadata_value_content) as EditText).setText("Ann")
        visible(view, R.id.metadata_value_save).performClick()
        waitFor(what = "the saved message") { screen.getString(R.string.metadata_save_success) in snackbars(screen) }
        val values = { asUser(server, "alice", "secret", "core/getmetadatavalues?fullpath=/alice/docs/plan.txt")[0] }
        // The values reply serves as the failure message, so a failed check shows what the server
        // holds.
        assertTrue(values(), "<value>Ann</value>" in values())

        visible(view, R.id.metadata_set_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive_action).performClick()
        waitFor(what = "the set gone") { layOut(screen); "Author" !in texts(view) }
        // A total of 0 shows that the set's values are gone from the server, not just hidden on
        // screen.
        assertTrue(values(), "<total>0</total>" in values())
    }

    @Test
    fun aRemovedTagLeavesTheTagThatHoldsItsText() {
        ShadowChoreographer.setPaused(true) // as above
        put(server, "docs/plan.txt", "plan")
        // The value note,no holds two tags separated by a comma, and the text of no is part of
        // note.
        asUser(server, "alice", "secret", "core/saveattributevalues?fullpath=/alice/docs/plan.txt&setid=2&attributes_total=1&attribute0_attributeid=27&attribute0_value=note,no")
        val view = info(openFolder(server, "docs"), "plan.txt", 3)
        // Matches only a chip whose trimmed text is exactly no, so note's chip is never picked;
        // the lambda gives null while the list is not yet made.
        val chip = { metadataRows(view)?.let { views(it).filterIsInstance<Chip>().firstOrNull { c -> c.isShown && c.text.trim() == "no" } } }
        waitFor(what = "the tag no") { chip() != null }
        chip()!!.performCloseIconClick()
        settled()
        // note must survive the removal of no, so removing a tag must not drop every tag that
        // contains its text.
        assertTrue(asUser(server, "alice", "secret", "core/getmetadatavalues?fullpath=/alice/docs/plan.txt")[0].contains("<value>note</value>"))
    }
}
