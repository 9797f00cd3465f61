/*
 * Checks the actions an entry's menu offers. Each test signs in against a TestServer, opens the
 * menu of one entry and then waits on what the action leaves: a view on the row, a snackbar, the
 * clipboard, a started intent, a fragment or files on the device. Files handed to other apps are
 * read back through the content resolver and compared with what was put on the server. The save
 * tests go through pickStorage, which works the folder picker dialogs and returns the folder the
 * files are expected in.
 */
package com.ixroren.android.menus

import com.ixroren.android.support.views
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.fragment.ShareFragment
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.addContent
import com.ixroren.android.support.entryMenu
import com.ixroren.android.support.put
import com.ixroren.android.support.row
import com.ixroren.android.support.signIn
import com.ixroren.android.support.snackbars
import com.ixroren.android.support.tap
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Star, colour tag, link, share, send, open with, save to the device and the upload/offline entries of the menus. */
@RunWith(RobolectricTestRunner::class)
class EntryMenuTest {
    @get:Rule
    val server = TestServer()

    /**
     * Returns false both when the row is not listed and when it has no such view, so a wait can
     * poll before the row exists.
     */
    private fun shownIn(screen: ServerActivity, name: String, id: Int) = row(screen, name)?.findViewById<View>(id)?.isShown == true

    /**
     * Reads the whole stream as UTF-8 text; a Uri the resolver cannot open fails the test here.
     */
    private fun content(screen: ServerActivity, uri: Uri) = screen.contentResolver.openInputStream(uri)!!.reader().readText()

    /** Picks the device's shared storage in the folder picker on top and gives that folder. */
    private fun pickStorage(): File {
        val overview = ShadowDialog.getLatestDialog() as AlertDialog
        val list = views(overview.window!!.decorView).filterIsInstance<ListView>().first()
        // Position 0 of the first list in the overview dialog is taken as shared storage. The next
        // dialog's positive button confirms it, and the folder returned must match that choice.
        list.performItemClick(null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return Environment.getExternalStorageDirectory()
    }

    @Test
    fun starThenUnstar() {
        put(server, "a.txt")
        val screen = myFiles(server)
        val menu = entryMenu(screen, "a.txt")
        // The star entry's text follows the entry's state: the add text before starring, and the
        // remove text once the menu is opened again afterwards.
        assertEquals(screen.getString(R.string.add_to_favorites), menu.findViewById<TextView>(R.id.file_menu_star_text).text)
        tap(menu, R.id.file_menu_star)
        waitSnackbar(screen, R.string.addto_fav_success)
        waitFor(what = "the star on the row") { shownIn(screen, "a.txt", R.id.file_cell_starred) }

        val again = entryMenu(screen, "a.txt")
        assertEquals(screen.getString(R.string.remove_fav), again.findViewById<TextView>(R.id.file_menu_star_text).text)
        tap(again, R.id.file_menu_star)
        waitFor(what = "the star gone") { !shownIn(screen, "a.txt", R.id.file_cell_starred) }
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun setThenClearAColourTag() {
        put(server, "a.txt")
        val screen = myFiles(server)
        tap(entryMenu(screen, "a.txt"), R.id.file_menu_color_tag)
        // 45 by the density of 1.5.
        assertEquals(67, ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.tag_colors).getChildAt(1).layoutParams.width)
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.tag_colors).getChildAt(1).performClick()
        waitFor(what = "the tag on the row") { shownIn(screen, "a.txt", R.id.file_cell_tag) }

        tap(entryMenu(screen, "a.txt"), R.id.file_menu_color_tag)
        // Choosing the same colour a second time clears the tag.
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.tag_colors).getChildAt(1).performClick()
        waitFor(what = "the tag gone") { !shownIn(screen, "a.txt", R.id.file_cell_tag) }
    }

    @Test
    fun copyTheDirectLinkOfATeamFile() {
        // Written straight into the server's data under files/team, the file appears in the app
        // under Team Folders, where its menu offers the direct link.
        File(server.data, "files/team/plan.txt").apply { parentFile!!.mkdirs(); writeText("plan") }
        val screen = signIn(server.url).get()
        openFolder(screen, "Team Folders")
        val menu = entryMenu(screen, "plan.txt")
        assertTrue(menu.findViewById<View>(R.id.file_menu_direct_link).visibility == View.VISIBLE)
        tap(menu, R.id.file_menu_direct_link)
        waitSnackbar(screen, R.string.share_link_copied)
        val clip = (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val link = clip.getItemAt(0).text.toString()
        // The link serves as the failure message; it must start with the server URL and name the
        // file.
        assertTrue(link, link.startsWith(server.url) && "plan.txt" in link)
    }

    @Test
    fun shareOpensTheShareScreenForTheEntry() {
        put(server, "a.txt")
        val screen = myFiles(server)
        tap(entryMenu(screen, "a.txt"), R.id.file_menu_share)
        waitFor(what = "the share screen") { screen.supportFragmentManager.fragments.any { it is ShareFragment } }
    }

    @Test
    fun sendAFileToAnotherApp() {
        // The space in the name checks that the shared Uri's last segment decodes back to the
        // plain name.
        put(server, "my notes.txt", "to send")
        val screen = myFiles(server)
        tap(entryMenu(screen, "my notes.txt"), R.id.file_menu_send)
        // The send intent is wrapped in a chooser, and the inner intent carries the stream.
        val chooser = started(screen, "the send chooser") { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("my notes.txt", stream.lastPathSegment)
        assertEquals("to send", content(screen, stream))
    }

    @Test
    fun sendRefusesAFileOver15MiB() {
        // setLength makes the file one byte over 15 MiB without writing its content; the notice
        // states the limit as 15 MB.
        java.io.RandomAccessFile(put(server, "big.bin"), "rw").use { it.setLength(15L * 1024 * 1024 + 1) }
        val screen = myFiles(server)
        tap(entryMenu(screen, "big.bin"), R.id.file_menu_send)
        waitFor(what = "the notice") { "This file is too large to send (15 MB at most)" in snackbars(screen) }
    }

    @Test
    fun openAFileWithAnotherApp() {
        put(server, "report.csv", "a,b")
        val screen = myFiles(server)
        tap(entryMenu(screen, "report.csv"), R.id.file_menu_open_with)
        val chooser = started(screen, "the open-with chooser") { it.action == Intent.ACTION_CHOOSER }
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The viewing intent gives the file as its data Uri rather than as an extra.
        assertEquals("a,b", content(screen, view.data!!))
    }

    @Test
    fun saveAFileToTheDevice() {
        put(server, "a.txt", "keep me")
        val screen = myFiles(server)
        tap(entryMenu(screen, "a.txt"), R.id.file_menu_download)
        val saved = File(pickStorage(), "a.txt")
        waitFor(what = "the saved file") { saved.exists() && saved.readText() == "keep me" }
    }

    @Test
    fun saveAFoldersFilesToTheDevice() {
        put(server, "docs/one.txt", "1")
        put(server, "docs/two.txt", "2")
        put(server, "docs/sub/three.txt", "3")
        val screen = myFiles(server)
        tap(entryMenu(screen, "docs"), R.id.folder_menu_download)
        // Downloading a folder first asks for confirmation, and only after that does the folder
        // picker appear.
        tap(ShadowDialog.getLatestDialog(), R.id.dialog_positive_action)
        waitFor(what = "the folder picker") { ShadowDialog.getLatestDialog() is AlertDialog }
        val folder = pickStorage()
        val saved = { name: String -> File(folder, name).takeIf { it.exists() }?.readText() }
        // The files land directly in the picked folder, with no docs folder around them.
        waitFor(what = "the saved files") { saved("one.txt") == "1" && saved("two.txt") == "2" }
        // three.txt from the subfolder is not saved beside them.
        assertTrue(!File(folder, "three.txt").exists())
    }

    @Test
    fun uploadAndOfflineEntriesOpenTheirScreens() {
        put(server, "docs/one.txt")
        val screen = myFiles(server)
        tap(entryMenu(screen, "docs"), R.id.folder_menu_upload)
        started(screen, "the file picker of the folder menu") { it.action == Intent.ACTION_GET_CONTENT }
        // The add sheet's upload entry starts the same kind of picker as the folder menu.
        tap(addContent(screen), R.id.add_content_upload)
        started(screen, "the file picker of the add sheet") { it.action == Intent.ACTION_GET_CONTENT }

        // Turning offline on for a folder asks for the sync type, and the dialog offers a two-way
        // choice.
        entryMenu(screen, "docs").findViewById<Switch>(R.id.folder_menu_offline_switch).isChecked = true
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.sync_type_dialog_two_way_button) != null)
    }
}
