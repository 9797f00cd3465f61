/*
 * Drives the main screen's file and folder menus against a test server and checks each result on
 * the server's disk. Each test seeds files with put, signs in and opens My Files through myFiles,
 * then taps menu items or dialog buttons. The actions finish asynchronously, so every check after
 * a tap waits through waitFor, waitRow or waitSnackbar instead of reading state at once. Server
 * files are read back through server.file with the user's name and a relative path.
 */
package com.ixroren.android.menus

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.addContent
import com.ixroren.android.support.entryMenu
import com.ixroren.android.support.put
import com.ixroren.android.support.row
import com.ixroren.android.support.tap
import com.ixroren.android.support.waitFor
import com.ixroren.android.support.waitRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Creating, renaming, deleting, copying and moving from the main screen's menus. */
@RunWith(RobolectricTestRunner::class)
class FileMenuTest {
    /**
     * Gives each test its own server: signIn connects to server.url, and server.file reads what
     * the app changed.
     */
    @get:Rule
    val server = TestServer()

    @Test
    fun newFolderFromTheAddSheet() {
        put(server, "a.txt")
        val screen = myFiles(server)
        // Waiting for an existing row first means the add sheet is opened only once the folder's
        // listing is on screen.
        waitRow(screen, "a.txt")
        tap(addContent(screen), R.id.add_content_folder)
        enter("Reports")
        waitFor(what = "the new folder's row") { row(screen, "Reports") != null }
        assert(server.file("alice", "Reports").isDirectory)
    }

    @Test
    fun renameAFile() {
        put(server, "a.txt", "hello")
        val screen = myFiles(server)
        tap(entryMenu(screen, "a.txt"), R.id.file_menu_rename)
        enter("b.txt")
        waitFor(what = "the renamed row") { row(screen, "b.txt") != null }
        // The content stays with the file under its new name and the old name is gone, so the
        // rename did not leave a copy behind.
        assertEquals("hello", server.file("alice", "b.txt").readText())
        assertFalse(server.file("alice", "a.txt").exists())
    }

    /** Types [text] into the note editor on screen and saves it. */
    private fun saveNote(screen: ServerActivity, text: String) {
        var editor: EditText? = null
        // The editor is looked up on every poll and kept in the outer variable, because it exists
        // only once the editor screen is shown.
        waitFor(what = "the note editor") { editor = screen.findViewById(R.id.write_note_text); editor != null }
        editor!!.setText(text)
        screen.findViewById<View>(R.id.write_note_save).performClick()
    }

    @Test
    fun writeANewNoteAndEditATextFile() {
        put(server, "todo.txt", "eggs")
        val screen = myFiles(server)
        waitRow(screen, "todo.txt")
        // The note's name is entered in the dialog first and its text afterwards in the editor;
        // the upload is expected as shopping.txt.
        tap(addContent(screen), R.id.add_content_note)
        enter("shopping")
        saveNote(screen, "milk")
        // takeIf keeps readText from running before the upload has created the file.
        waitFor(what = "the uploaded note") { server.file("alice", "shopping.txt").takeIf { it.exists() }?.readText() == "milk" }

        waitRow(screen, "todo.txt").performClick()
        waitFor(what = "the downloaded text") { screen.findViewById<EditText>(R.id.write_note_text)?.text?.toString() == "eggs" }
        saveNote(screen, "eggs, ham")
        waitFor(what = "the edited file") { server.file("alice", "todo.txt").readText() == "eggs, ham" }
    }

    @Test
    fun deleteOneFileFromItsMenu() {
        put(server, "a.txt")
        put(server, "b.txt")
        val screen = myFiles(server)
        tap(entryMenu(screen, "a.txt"), R.id.file_menu_delete)
        // The delete item opens a confirmation dialog, and nothing is removed until its positive
        // button is tapped.
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog(), R.id.dialog_positive_action)
        waitSnackbar(screen, R.string.delete_complete)
        assertFalse(server.file("alice", "a.txt").exists())
        assertTrue(server.file("alice", "b.txt").exists())
    }

    @Test
    fun deleteTheSelection() {
        put(server, "a.txt")
        put(server, "b.txt")
        put(server, "c.txt")
        val screen = myFiles(server)
        // The long press starts selecting, and the taps that follow leave a.txt and c.txt chosen,
        // so only b.txt should remain after the toolbar delete.
        waitRow(screen, "a.txt").performLongClick()
        waitRow(screen, "a.txt").performClick()
        waitRow(screen, "c.txt").performClick()
        screen.findViewById<View>(R.id.toolbar_delete).performClick()
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog(), R.id.dialog_positive_action)
        waitSnackbar(screen, R.string.delete_complete)
        assertEquals(listOf("b.txt"), server.file("alice", "").list()!!.toList())
    }

    @Test
    fun copyThenPasteInAnotherFolder() {
        put(server, "a.txt", "hello")
        put(server, "docs/old.txt")
        val screen = myFiles(server)
        // Copy only remembers the file; the paste happens through the edit button once docs is
        // open.
        tap(entryMenu(screen, "a.txt"), R.id.file_menu_copy)
        openFolder(screen, "docs")
        waitRow(screen, "old.txt")
        screen.findViewById<View>(R.id.server_edit_button).performClick()
        waitSnackbar(screen, R.string.copy_complete)
        assertEquals("hello", server.file("alice", "docs/a.txt").readText())
        assertTrue(server.file("alice", "a.txt").exists())
        // The pasted copy must also show as a row in docs.
        waitRow(screen, "a.txt")
    }

    @Test
    fun moveAFolderThenPasteInAnotherFolder() {
        put(server, "old/a.txt", "hello")
        put(server, "docs/b.txt")
        val screen = myFiles(server)
        // Moving a folder carries its contents with it: docs/old/a.txt must hold the text, and the
        // old folder must be gone.
        tap(entryMenu(screen, "old"), R.id.folder_menu_move)
        openFolder(screen, "docs")
        waitRow(screen, "b.txt")
        screen.findViewById<View>(R.id.server_edit_button).performClick()
        waitSnackbar(screen, R.string.move_complete)
        assertEquals("hello", server.file("alice", "docs/old/a.txt").readText())
        assertFalse(server.file("alice", "old").exists())
    }

    @Test
    fun aMoveTheServerRefusesEndsWithAnError() {
        put(server, "a.txt", "mine")
        // docs already holds an a.txt, so the server refuses the move; the error snackbar shows
        // and the source keeps its own content.
        put(server, "docs/a.txt", "theirs")
        val screen = myFiles(server)
        tap(entryMenu(screen, "a.txt"), R.id.file_menu_move)
        openFolder(screen, "docs")
        waitRow(screen, "a.txt")
        screen.findViewById<View>(R.id.server_edit_button).performClick()
        waitSnackbar(screen, R.string.generic_error)
        assertEquals("mine", server.file("alice", "a.txt").readText())
    }

    @Test
    fun theToolbarFolderMenuActsOnTheOpenFolder() {
        put(server, "docs/a.txt")
        val screen = myFiles(server)
        openFolder(screen, "docs")
        waitRow(screen, "a.txt")
        // The menu is a dialog that closes after each action, so the lambda opens it anew on every
        // call and returns the latest dialog.
        val toolbarMenu = { screen.findViewById<View>(R.id.toolbar_folder_actions).performClick(); org.robolectric.shadows.ShadowDialog.getLatestDialog() }
        tap(toolbarMenu(), R.id.folder_menu_star)
        waitSnackbar(screen, R.string.addto_fav_success)
        // After starring, the reopened menu's star label offers removal instead.
        assertEquals(screen.getString(R.string.remove_fav), toolbarMenu().findViewById<TextView>(R.id.folder_menu_star_text).text)

        tap(toolbarMenu(), R.id.folder_menu_rename)
        enter("papers")
        waitFor(what = "the renamed folder") { server.file("alice", "papers/a.txt").exists() }
    }

    @Test
    fun refusedNamesShowTheServersMessage() {
        put(server, "a.txt")
        put(server, "b.txt", "b")
        val screen = myFiles(server)
        waitRow(screen, "a.txt")
        tap(addContent(screen), R.id.add_content_folder)
        enter("b.txt")
        // The server's refusal arrives as a toast and is matched in full here; the rename refusal
        // below is matched by its start only.
        waitFor(what = "the refusal") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "A file or folder named b.txt already exists" }

        tap(entryMenu(screen, "a.txt"), R.id.file_menu_rename)
        enter("b.txt")
        waitFor(what = "the rename refusal") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.startsWith("Cannot use the name") == true }
        // b.txt keeps its content, so neither refused name overwrote it.
        assertEquals("b", server.file("alice", "b.txt").readText())
    }
}
