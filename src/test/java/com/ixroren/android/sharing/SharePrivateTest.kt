/*
 * Tests the user and group list of a private folder share through the share screen, and checks
 * each change against the server's own access records. Before each test the setup writes two
 * groups, uploads a file into docs and makes docs share 1 with all public access off. members,
 * assignees and groups then read back the server's view and the screen's view of that share. Most
 * steps click, call settle to wait for the loader, then compare.
 */
package com.ixroren.android.sharing

import com.ixroren.android.support.snackbars
import com.ixroren.android.support.asAlice
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.fragment.ShareFragment
import com.ixroren.android.support.TestServer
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
import java.io.File

/** The users and groups of a private folder share: add (profile search, typed address with invitation), rights, removal. */
@RunWith(RobolectricTestRunner::class)
class SharePrivateTest {
    @get:Rule
    val server = TestServer("alice:secret:alice@example.com\nbob:pw:bob@example.com\ncarol:pw:carol@example.com\n")

    @Before
    fun privateShare() {
        // staff holds bob and sales holds carol; the no-groups test deletes this file after setup.
        File(server.data, "groups.txt").writeText("staff:bob\nsales:carol\n")
        put(server, "docs/b.txt")
        // The share id 1 used throughout relies on this being the first share made on a fresh
        // server.
        asAlice(server, "app/websharepro/quickshare?sharelocation=/alice/docs",
            "app/websharepro/setallowpublicaccess?shareid=1&allowpublicaccess=0&allowpublicupload=0&allowpublicviewonly=0&allowpublicuploadonly=0")
    }

    /**
     * kind is user or group, which gives getuseraccessforshare or getgroupaccessforshare for share
     * 1.
     */
    private fun members(kind: String) = asAlice(server, "app/websharepro/get${kind}accessforshare?shareid=1")[0]

    private fun assignees(screen: ServerActivity) = texts(shareRow<RecyclerView>(screen, R.id.share_assignees_recyclerview))

    /** Opens the add-user sheet from the users list and types [text] into it. */
    private fun addUserSheet(screen: ServerActivity, text: String): EditText {
        openShare(screen, "docs")
        rowOf(shareRow(screen, R.id.share_assignees_recyclerview), "Add user").performClick()
        val field = inDialog<EditText>(R.id.shareAddAssigneeDialogText)
        field.setText(text)
        return field
    }

    @Test
    fun aUserFoundByProfileSearchIsAddedWithoutInvitation() {
        val screen = myFiles(server)
        val field = addUserSheet(screen, "example")
        val sheet = inDialog<RecyclerView>(R.id.shareAddAssigneeRecyclerview)
        // The search answer arrives asynchronously, so the sheet is laid out on each poll until
        // the last expected profile is bound.
        waitFor(what = "the profiles found") { layOut(sheet.rootView); texts(sheet).contains("carol@example.com") }
        // Searching for "example" matches both other accounts by mail, and each is listed as its
        // name followed by its mail.
        assertEquals(listOf("bob", "bob@example.com", "carol", "carol@example.com"), texts(sheet))
        rowOf(sheet, "bob@example.com").performClick()
        settle(screen)
        assertEquals("bob@example.com", xmlValue(members("user"), "name"))
        // Picking a profile closes the sheet, and the Users tab then counts the one member.
        assertFalse(latestDialog().isShowing)
        assertTrue(assignees(screen).toString(), assignees(screen).containsAll(listOf("bob@example.com", "Add user")))
        assertEquals("Users (1)", shareRow<TabLayout>(screen, R.id.share_assignees_tabs).getTabAt(0)!!.text)
        // No outbox file means that no invitation was mailed to an existing account.
        assertFalse(File(server.data, "outbox.txt").exists())
    }

    @Test
    fun aTypedAddressIsAddedAndInvitedByMail() {
        val screen = myFiles(server)
        val field = addUserSheet(screen, "dave@elsewhere.org")
        // Fires the field's own IME action, as the keyboard's action key would, which submits the
        // typed address.
        field.onEditorAction(field.imeOptions and EditorInfo.IME_MASK_ACTION)
        settle(screen)
        assertEquals("dave@elsewhere.org", xmlValue(members("user"), "name"))
        val outbox = File(server.data, "outbox.txt")
        // The invitation is written after the share answer, so its file is polled for.
        waitFor(what = "the invitation") { outbox.exists() }
        val mail = outbox.readText()
        assertTrue(mail, mail.contains("From: alice\nReply-To: alice@example.com\nTo: dave@elsewhere.org\nSubject: alice has shared a file with you"))
        assertTrue(mail, mail.contains("Open it here: ${link(screen)}"))
    }

    @Test
    fun aUsersRightsAreChangedThenTheUserIsRemoved() {
        // bob is added through the server before the screen opens, so the list starts with him.
        asAlice(server, "core/addusertoshare?userid=bob@example.com&shareid=1")
        val screen = myFiles(server)
        openShare(screen, "docs")
        rowOf(shareRow(screen, R.id.share_assignees_recyclerview), "bob@example.com").performClick()
        // Ticking upload in the rights dialog leaves download on too; the row's upload icon then
        // shows at full opacity.
        inDialog<CheckBox>(R.id.share_permission_dialog_upload).performClick()
        settle(screen)
        assertEquals("true", xmlValue(members("user"), "upload"))
        assertEquals("true", xmlValue(members("user"), "download"))
        assertEquals(1f, shareRow<View>(screen, R.id.share_assignee_upload).alpha)

        shareRow<View>(screen, R.id.share_assignee_remove).performClick()
        settle(screen)
        // Once the user is removed, the access answer has no name element, and only the add row is
        // left.
        assertEquals(null, xmlValue(members("user"), "name"))
        assertEquals(listOf("Add user"), assignees(screen))
    }

    /** The groups of the share, as its Groups tab lists them (the list shows users again after each change). */
    private fun groups(screen: ServerActivity): List<String> {
        // Tab 1 is Groups; it is clicked on every call because the list switches back to users
        // after each change.
        shareRow<TabLayout>(screen, R.id.share_assignees_tabs).getTabAt(1)!!.view.performClick()
        return assignees(screen)
    }

    @Test
    fun aGroupIsAddedItsRightsChangedThenItIsRemoved() {
        val screen = myFiles(server)
        openShare(screen, "docs")
        groups(screen)
        rowOf(shareRow(screen, R.id.share_assignees_recyclerview), "Add group").performClick()
        val sheet = inDialog<RecyclerView>(R.id.shareAddGroupRecyclerview)
        rowOf(sheet, "sales").performClick()
        settle(screen)
        assertEquals("sales", xmlValue(members("group"), "groupid"))
        assertEquals(listOf("sales", "Add group"), groups(screen))

        rowOf(shareRow(screen, R.id.share_assignees_recyclerview), "Add group").performClick()
        val again = inDialog<RecyclerView>(R.id.shareAddGroupRecyclerview)
        // sales is already on the share, so the second sheet offers only staff.
        waitFor(what = "the groups not on the share") { layOut(again.rootView); texts(again) == listOf("staff") }
        latestDialog().dismiss()

        rowOf(shareRow(screen, R.id.share_assignees_recyclerview), "sales").performClick()
        inDialog<CheckBox>(R.id.share_permission_dialog_upload).performClick()
        settle(screen)
        assertEquals("true", xmlValue(members("group"), "upload"))
        groups(screen)
        assertEquals(1f, shareRow<View>(screen, R.id.share_assignee_upload).alpha)

        shareRow<View>(screen, R.id.share_assignee_remove).performClick()
        settle(screen)
        assertEquals(null, xmlValue(members("group"), "groupid"))
        assertEquals(listOf("Add group"), groups(screen))
    }

    @Test
    fun withNoGroupsOnTheServerAddGroupFails() {
        // With no groups file the server has no groups to offer, so the add-group request fails.
        File(server.data, "groups.txt").delete()
        val screen = myFiles(server)
        openShare(screen, "docs")
        groups(screen)
        val before = latestDialog()
        rowOf(shareRow(screen, R.id.share_assignees_recyclerview), "Add group").performClick()
        waitFor(what = "the failure message") { screen.getString(R.string.share_failure) in snackbars(screen) }
        // The failure shows as a snackbar and no sheet opens: the top dialog is still the one from
        // before the click.
        assertTrue(latestDialog() === before)

        // This time the request is made inside server.held, and Back closes the share screen
        // before it is answered.
        server.held {
            rowOf(shareRow(screen, R.id.share_assignees_recyclerview), "Add group").performClick()
            screen.onBackPressed()
            waitFor(what = "the share screen to close") { screen.supportFragmentManager.fragments.none { it is ShareFragment } }
        }
        // The condition turns true only after a second, which keeps the test running while the
        // late failure arrives after the share screen is gone.
        val end = System.currentTimeMillis() + 1000
        waitFor(what = "the failure to come back after leaving") { System.currentTimeMillis() > end }
    }
}
