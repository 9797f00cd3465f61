/*
 * Tests the share screen of a single file or folder for alice, and checks each control against
 * what the server then records. Each test uploads files with put, signs in through myFiles and
 * opens the share screen with openShare. After every change it calls settle, so the server's
 * answer is in before shareOf, publicFlags or password read the share back. Some tests seed shares
 * on the server first and check that the screen shows them and keeps them. Two use server.held to
 * leave the screen before its request is answered.
 */
package com.ixroren.android.sharing

import com.ixroren.android.support.snackbars
import com.ixroren.android.support.asAlice
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.ixroren.android.R
import com.ixroren.android.fragment.ShareFragment
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.entryMenu
import com.ixroren.android.support.put
import com.ixroren.android.support.signIn
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The share screen of a file or folder: the share made on opening, its link, public/private, public rights, password, delete. */
@RunWith(RobolectricTestRunner::class)
class SharePublicTest {
    @get:Rule
    val server = TestServer()

    @Test
    fun openingTheShareScreenSharesTheFileAndItsLinkIsCopiedAndSent() {
        put(server, "a.txt")
        val screen = myFiles(server)
        openShare(screen, "a.txt")
        // Only the screen has been opened, yet the server already holds a share of the file.
        val made = shareOf(server, "/alice/a.txt")
        assertEquals("/alice/a.txt", xmlValue(made, "sharelocation"))
        // The shown link is the server's shareurl with &amp; unescaped.
        assertEquals(xmlValue(made, "shareurl")!!.replace("&amp;", "&"), link(screen))
        assertTrue(link(screen), link(screen).startsWith(server.url + "/"))
        assertEquals("Share a.txt", screen.findViewById<TextView>(R.id.shareTitle).text.toString())

        screen.findViewById<View>(R.id.copyLinkButton).performClick()
        val clip = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button puts the link alone on the clipboard.
        assertEquals(link(screen), clip.primaryClip!!.getItemAt(0).text.toString())
        screen.findViewById<View>(R.id.shareViaButton).performClick()
        // Share-via starts an ACTION_SEND activity whose text is the link.
        val sent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(link(screen), sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aFolderShareGoesPrivateAndBackToPublic() {
        put(server, "docs/b.txt")
        val screen = myFiles(server)
        openShare(screen, "docs")
        // A new share is public with plain access only; the flags read access, upload, view-only,
        // upload-only, so this gives "1000".
        assertEquals("1000", publicFlags(shareOf(server, "/alice/docs")))

        val tabs = shareRow<TabLayout>(screen, R.id.share_type_container)
        // Tab 1 of the type tabs makes the share private and clears all four flags; the
        // users-and-groups tabs must then show up.
        tabs.getTabAt(1)!!.view.performClick()
        settle(screen)
        assertEquals("0000", publicFlags(shareOf(server, "/alice/docs")))
        shareRow<TabLayout>(screen, R.id.share_assignees_tabs)

        shareRow<TabLayout>(screen, R.id.share_type_container).getTabAt(0)!!.view.performClick()
        settle(screen)
        // Back on the public tab, waiting for the rights spinner makes sure the public view is
        // bound before the flags are read again.
        shareRow<Spinner>(screen, R.id.sharePermissionsSpinner)
        settle(screen)
        assertEquals("1000", publicFlags(shareOf(server, "/alice/docs")))
    }

    @Test
    fun thePublicMayBeGivenUploadOrUploadOnlyOnAFolder() {
        put(server, "docs/b.txt")
        val screen = myFiles(server)
        openShare(screen, "docs")
        val spinner = shareRow<Spinner>(screen, R.id.sharePermissionsSpinner)
        settle(screen)
        // Position 0 is plain access. Position 1 adds upload ("1100"), and position 4 is upload
        // only, which keeps access but drops upload ("1001").
        assertEquals(0, spinner.selectedItemPosition)
        spinner.setSelection(1)
        settle(screen)
        assertEquals("1100", publicFlags(shareOf(server, "/alice/docs")))
        spinner.setSelection(4)
        settle(screen)
        assertEquals("1001", publicFlags(shareOf(server, "/alice/docs")))
    }

    /**
     * The server answers the password in a message element; a missing one reads as empty.
     */
    private fun password(id: String) = xmlValue(asAlice(server, "core/getsharepassword?shareid=$id")[0], "message") ?: ""

    @Test
    fun aPasswordProtectsThePublicShare() {
        put(server, "a.txt")
        val screen = myFiles(server)
        openShare(screen, "a.txt")
        val id = xmlValue(shareOf(server, "/alice/a.txt"), "shareid")!!

        shareRow<Switch>(screen, R.id.sharePasswordSwitch).performClick()
        settle(screen)
        val field = shareRow<EditText>(screen, R.id.passwordEditText)
        // Switching protection on fills the field with a generated password, which has been saved
        // by the time the loader goes away.
        waitFor(what = "the random password") { field.text.isNotEmpty() && !busy(screen) }
        assertEquals(field.text.toString(), password(id))
        // A protected link carries secure=1, and the text sent out adds the password after a blank
        // line.
        assertTrue(link(screen), link(screen).contains("secure=1"))
        screen.findViewById<View>(R.id.shareViaButton).performClick()
        assertEquals("${link(screen)}\n\n Password : ${field.text}",
            shadowOf(screen).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))

        field.setText("short")
        screen.findViewById<View>(R.id.updateButton).performClick()
        // The five-character password is refused with a length snackbar and is not saved. The
        // thirteen-character one is saved, and the update button then hides.
        waitFor(what = "the length warning") { screen.getString(R.string.share_password_length) in snackbars(screen) }
        field.setText("correct horse")
        screen.findViewById<View>(R.id.updateButton).performClick()
        settle(screen)
        assertEquals("correct horse", password(id))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.updateButton).visibility)

        shareRow<Switch>(screen, R.id.sharePasswordSwitch).performClick()
        settle(screen)
        // Switching protection off clears the server's password and drops secure=1 from the link.
        assertEquals("", password(id))
        assertTrue(link(screen), !link(screen).contains("secure=1"))
    }

    @Test
    fun aProtectedFolderShareOpensWithItsRightsAndPassword() {
        put(server, "docs/b.txt")
        // Share 1 is set up beforehand with public upload and a password, so the screen must load
        // these rather than the defaults of a new share.
        asAlice(server, "app/websharepro/quickshare?sharelocation=/alice/docs",
            "app/websharepro/setallowpublicaccess?shareid=1&allowpublicaccess=1&allowpublicupload=1&allowpublicviewonly=0&allowpublicuploadonly=0",
            "app/websharepro/updateshare?shareid=1&sharepassword=secret123")
        val screen = myFiles(server)
        openShare(screen, "docs")
        settle(screen)
        assertEquals(1, shareRow<Spinner>(screen, R.id.sharePermissionsSpinner).selectedItemPosition)
        assertTrue(shareRow<Switch>(screen, R.id.sharePasswordSwitch).isChecked)
        assertEquals("secret123", shareRow<EditText>(screen, R.id.passwordEditText).text.toString())
        screen.findViewById<View>(R.id.shareViaButton).performClick()
        assertEquals("${link(screen)}\n\n Password : secret123", shadowOf(screen).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        // Opening the screen must not overwrite these settings, so the flags and the password on
        // the server are unchanged.
        settle(screen)
        assertEquals("1100", publicFlags(shareOf(server, "/alice/docs")))
        assertEquals("secret123", password("1"))
    }

    @Test
    fun deletingTheShareClosesTheScreen() {
        put(server, "a.txt")
        val screen = myFiles(server)
        openShare(screen, "a.txt")
        screen.findViewById<View>(R.id.deleteButton).performClick()
        // Deleting asks for confirmation; the positive action removes the share and closes the
        // screen.
        latestDialog().findViewById<View>(R.id.dialog_positive_action).performClick()
        waitFor(what = "the share screen to close") { screen.supportFragmentManager.fragments.none { it is ShareFragment } }
        assertNull(xmlValue(shareOf(server, "/alice/a.txt"), "shareid"))
    }

    @Test
    fun leavingTheScreenWhileItLoadsStillSharesTheFile() {
        put(server, "a.txt")
        val screen = myFiles(server)
        // The file's menu is opened before the hold, so only the share request is held back.
        val menu = entryMenu(screen, "a.txt")
        server.held {
            menu.findViewById<View>(R.id.file_menu_share).performClick()
            waitFor(what = "the share screen loading") { busy(screen) }
            screen.onBackPressed()
            waitFor(what = "the share screen to close") { screen.supportFragmentManager.fragments.none { it is ShareFragment } }
        }
        // The share still appears once the held request goes through, though the screen that asked
        // for it is gone.
        waitFor(what = "the share made") { xmlValue(shareOf(server, "/alice/a.txt"), "shareid") != null }
    }

    @Test
    fun theDrawerCountsSharesAndThoseNoLongerValid() {
        put(server, "a.txt")
        put(server, "b.txt")
        put(server, "c.txt")
        val id = xmlValue(asAlice(server, "app/websharepro/quickshare?sharelocation=/alice/a.txt")[0], "shareid")
        asAlice(server, "app/websharepro/quickshare?sharelocation=/alice/b.txt", "app/websharepro/quickshare?sharelocation=/alice/c.txt",
            "app/websharepro/updateshare?shareid=$id&validityPeriod=2001-01-01")
        // signIn alone is enough here, because the count is in the drawer and needs no My Files.
        val screen = signIn(server.url).get()
        waitFor(what = "the share count") {
            screen.findViewById<TextView>(R.id.right_layout_shares)?.text?.toString() == "3 shares, 1 no longer valid"
        }
    }
}
