/*
 * Runs the app's transfer flows end to end against a real local file server. It covers uploads
 * picked on the device, from the gallery and from the camera; files shared in from another app;
 * single-file and folder downloads; and sending a file out. Each test signs in through the UI,
 * opens My Files, and acts through menus and dialogs. Activities the app starts are answered by
 * hand, since Robolectric only records them. server.held stalls the server's answers so a transfer
 * can be caught in progress and paused, resumed or cancelled from its notification. Results are
 * checked in the server's storage or in the device's shared storage.
 */
package com.ixroren.android.transfers

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.ixroren.android.R
import com.ixroren.android.activity.CustomGalleryActivity
import com.ixroren.android.activity.ImportActivity
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.addContent
import com.ixroren.android.support.entryMenu
import com.ixroren.android.support.layOut
import com.ixroren.android.support.nextStarted
import com.ixroren.android.support.put
import com.ixroren.android.support.row
import com.ixroren.android.support.signIn
import com.ixroren.android.support.snackbars
import com.ixroren.android.support.tap
import com.ixroren.android.support.waitFor
import com.ixroren.android.support.waitRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Uploads, downloads, and files shared with other apps. */
@RunWith(RobolectricTestRunner::class)
class TransfersTest {
    /**
     * The rule is put on the getter so JUnit sees it; each test gets its own server and data
     * folder.
     */
    @get:Rule
    val server = TestServer()

    /**
     * An upload lands under the test user's folder on the server, at the given path.
     */
    private fun uploaded(name: String) = server.file("alice", name)

    private fun myFiles(wait: String = "old.txt"): ActivityController<ServerActivity> {
        // Makes sure at least one entry exists, so waitRow has a row to wait for; an empty folder
        // would make the wait time out.
        if (!server.file("alice", wait).exists()) put(server, wait, "x")
        val screen = signIn(server.url)
        openMyFiles(screen.get())
        // Returns only after the row shows, so the listing is in before the test acts on it.
        waitRow(screen.get(), wait)
        return screen
    }

    /** Another app's screen answers [intent] with [data]; the file screen comes back to the front. */
    private fun answer(screen: ActivityController<ServerActivity>, intent: Intent, data: Intent?) {
        // The screen is paused before the result is delivered and resumed after it, the order a
        // device uses when another activity returns, so the result is handled while the screen is
        // paused.
        screen.pause()
        shadowOf(screen.get()).receiveResult(intent, Activity.RESULT_OK, data)
        screen.resume()
    }

    @Test
    fun uploadFilesPickedOnTheDevice() {
        put(server, "Docs/d.txt", "d")
        val screen = myFiles()
        // after a rotation, into a folder and back: the upload goes to the folder shown
        screen.recreate()
        waitRow(screen.get(), "Docs").performClick()
        waitRow(screen.get(), "d.txt")
        // Back leaves Docs for the top of My Files, so the upload has to land there and not in
        // Docs.
        screen.get().onBackPressed()
        waitRow(screen.get(), "Docs")
        tap(addContent(screen.get()), R.id.add_content_upload)
        // The picker was started for a result; its intent is kept so the answer can be matched to
        // it.
        val picker = shadowOf(screen.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // The picked file is put in the app's own files so its FileProvider can give it a content
        // address.
        val picked = File(app.filesDir, "picked/notes.txt").apply { parentFile!!.mkdirs(); writeText("picked text") }

        answer(screen, picker, Intent().setData(contentUri(picked)))
        // Waits for the exact content, since a file can exist while it is still being written.
        waitFor(what = "the upload") { uploaded("notes.txt").takeIf { it.exists() }?.readText() == "picked text" }
        waitFor(what = "the finished notification") { title(UPLOADS) == "1 file uploaded" }
        // The finished upload notification carries no action buttons.
        assertEquals(emptyList<String>(), buttons(UPLOADS))

        // A plain file address has no provider to name it: its last segment is the name.
        val plain = File(app.filesDir, "picked/plain.txt").apply { writeText("plain text") }
        tap(addContent(screen.get()), R.id.add_content_upload)
        answer(screen, shadowOf(screen.get()).nextStartedActivityForResult.intent, Intent().setData(Uri.fromFile(plain)))
        waitFor(what = "the plain file's upload") { uploaded("plain.txt").takeIf { it.exists() }?.readText() == "plain text" }
    }

    @Test
    fun anUploadPausedFromItsNotificationResumesFromThere() {
        val screen = myFiles()
        tap(addContent(screen.get()), R.id.add_content_upload)
        val picked = File(app.filesDir, "picked/notes.txt").apply { parentFile!!.mkdirs(); writeText("picked text") }
        // While the server is held the upload cannot finish, so Pause and Resume act on a running
        // transfer; every assertion in this block runs before any answer comes back.
        server.held {
            answer(screen, shadowOf(screen.get()).nextStartedActivityForResult.intent, Intent().setData(contentUri(picked)))
            press(UPLOADS, "Pause")
            assertEquals("Upload paused", title(UPLOADS))
            press(UPLOADS, "Resume")
            // After Resume the transfer is running again, and it still shows 0 of 1 because the
            // server is held.
            assertEquals("Uploading 0 of 1", title(UPLOADS))
        }
        waitFor(what = "the upload") { uploaded("notes.txt").takeIf { it.exists() }?.readText() == "picked text" }
        waitFor(what = "the finished notification") { title(UPLOADS) == "1 file uploaded" }
    }

    /** The device's media store, holding the pictures in [paths]. */
    class MediaStoreOf(private val paths: List<String>) : ContentProvider() {
        /**
         * There is nothing to set up; the paths come from the constructor.
         */
        override fun onCreate() = true
        /**
         * Every query, whatever its projection or selection, gives one DATA row per path, so the
         * gallery lists exactly those files.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { paths.forEach { addRow(arrayOf(it)) } }
        /**
         * The provider is read-only: the other operations do nothing, and delete and update report
         * zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun uploadPhotosFromTheGalleryAndAPhotoJustTaken() {
        // The photo is a real file in external storage, because the gallery reads it through its
        // DATA path.
        val photo = File(Environment.getExternalStorageDirectory(), "DCIM/IMG_0001.jpg").apply { parentFile!!.mkdirs(); writeText("jpeg") }
        // Registered under the media store's authority, this provider answers the app's MediaStore
        // queries.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, MediaStoreOf(listOf(photo.path)))
        // Both permissions are granted up front, so neither the gallery nor the camera flow stops
        // to ask for one.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA)
        val screen = myFiles()

        // The gallery entry opens a dialog of media types, and tapping photo starts the gallery
        // activity.
        tap(tap(addContent(screen.get()), R.id.add_content_gallery), R.id.media_type_photo)
        val gallery = Robolectric.buildActivity(CustomGalleryActivity::class.java,
            nextStarted(screen.get(), CustomGalleryActivity::class.java)).setup().get()
        val list = gallery.findViewById<ListView>(R.id.custom_gallery_list)
        // Laying the window out gives the ListView a first child to click.
        layOut(gallery.window.decorView)
        list.performItemClick(list.getChildAt(0), 0, 0)
        gallery.findViewById<View>(R.id.custom_gallery_upload).performClick()
        // Cycles the file screen through pause and resume, as when it returns to the front after
        // the gallery.
        screen.pause().resume()
        // Finished as the app sees it: an answer still on the way would take the next upload's file for its own.
        waitFor(what = "the gallery upload") { uploaded("IMG_0001.jpg").exists() && title(UPLOADS) == "1 file uploaded" }

        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A resolve info makes the capture intent resolve, so the app goes ahead and starts it.
        shadowOf(app.packageManager).addResolveInfoForIntent(camera,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } })
        tap(addContent(screen.get()), R.id.add_content_camera)
        val shot = shadowOf(screen.get()).nextStartedActivityForResult.intent
        // The app supplies the output address. The test writes the photo there as a camera app
        // would, then answers with no data, since the photo is already at that address.
        val output = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write("photo".toByteArray()) }
        answer(screen, shot, null)
        // Only the name prefix is checked, because the rest of the photo's name is made by the
        // app.
        waitFor(what = "the photo upload") { server.file("alice", "").list()!!.any { it.startsWith("Photo_") } }
    }

    @Test
    fun filesSharedFromAnotherAppGoToAFolderChosenOrMadeThere() {
        signIn(server.url)
        val shared = File(app.filesDir, "other/minutes.txt").apply { parentFile!!.mkdirs(); writeText("minutes") }
        // A send intent carrying the file as its stream, as another app's share action delivers
        // it.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, contentUri(shared))
        // The import screen is built directly from the send intent, as the system would start it.
        val import = Robolectric.buildActivity(ImportActivity::class.java, send).setup().get()

        val upload = import.findViewById<View>(R.id.import_button)
        val newFolder = import.findViewById<View>(R.id.import_toolbar_new_folder)
        val myFiles = waitRow(import, "My Files")
        // At the top level, upload is disabled and new folder is hidden; both change once a folder
        // is open.
        assertFalse("no upload to the top level", upload.isEnabled)
        assertEquals(View.GONE, newFolder.visibility)
        myFiles.performClick()
        // My Files counts as open once its own row is gone from the list.
        waitFor(what = "My Files open") { row(import.window.decorView, "My Files") == null }
        assertTrue(upload.isEnabled)
        assertEquals(View.VISIBLE, newFolder.visibility)
        newFolder.performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialog_input).setText("Inbox")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive_action).performClick()
        // a folder the server fails to make (a name longer than its disk takes) is told in a bar
        newFolder.performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialog_input).setText("n".repeat(300))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive_action).performClick()
        waitFor(what = "the failure bar") { import.getString(R.string.generic_error) in snackbars(import) }
        // Inbox still shows after the failed attempt, so the failure did not affect the folder
        // made before it.
        waitRow(import, "Inbox").performClick()
        waitFor(what = "Inbox open") { row(import.window.decorView, "Inbox") == null }
        upload.performClick()
        waitFor(what = "the shared file uploaded") { uploaded("Inbox/minutes.txt").takeIf { it.exists() }?.readText() == "minutes" }

        // a listing the server fails on (a link to a removed file in the folder) closes the screen with a message
        java.nio.file.Files.createSymbolicLink(uploaded("Inbox/old.txt").toPath(), File("/gone").toPath())
        import.findViewById<View>(R.id.import_toolbar_back).performClick()
        // Going back and opening Inbox again forces a new listing, which now meets the broken
        // link.
        waitRow(import, "Inbox").performClick()
        waitFor(what = "the screen closed") { import.isFinishing }
        // The screen closes and tells the failure in a toast carrying the generic error text.
        assertEquals(import.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast())
    }

    /** Starts the download of [name] from its menu into the shared storage; returns the file it makes. */
    private fun download(screen: ServerActivity, name: String): File {
        // The download keeps the file's name inside the folder chosen in the picker.
        tap(entryMenu(screen, name), R.id.file_menu_download)
        return File(pickSharedStorage(), name)
    }

    @Test
    fun aDownloadPausedFromItsNotificationResumesFromThere() {
        put(server, "report.txt", "quarterly")
        val screen = myFiles("report.txt").get()
        // While the server is held the download cannot finish, so its notification shows it in
        // progress and Pause acts on it; the expected file is returned out of the block.
        val saved = server.held {
            val saved = download(screen, "report.txt")
            assertEquals("Downloading 1 of 1", title(DOWNLOADS))
            press(DOWNLOADS, "Pause")
            saved
        }
        assertEquals("Download paused", title(DOWNLOADS))
        assertEquals(listOf("Cancel", "Resume"), buttons(DOWNLOADS))
        // The sleep, followed by a waitFor whose condition holds at once, lets any late answer and
        // its posted callbacks run before the check that nothing was written.
        Thread.sleep(300)
        waitFor { true }
        assertFalse("a paused download writes nothing", saved.exists())

        press(DOWNLOADS, "Resume")
        waitFor(what = "the download") { saved.takeIf { it.exists() }?.readText() == "quarterly" }
        waitFor(what = "the finished notification") { title(DOWNLOADS) == "1 file downloaded" }
    }

    @Test
    fun aFailedDownloadIsTriedAgainFromItsNotification() {
        val report = put(server, "report.txt", "quarterly")
        val screen = myFiles("report.txt").get()
        tap(entryMenu(screen, "report.txt"), R.id.file_menu_download)
        // The file is deleted after the menu tap but before the folder is chosen, so the download
        // request fails on the server.
        report.delete()
        val saved = File(pickSharedStorage(), "report.txt")
        waitFor(what = "the failure") { title(DOWNLOADS) == "Download failed" }
        assertFalse(saved.exists())

        // Putting the file back lets Retry succeed.
        report.writeText("quarterly")
        press(DOWNLOADS, "Retry")
        waitFor(what = "the download") { saved.takeIf { it.exists() }?.readText() == "quarterly" }
        waitFor(what = "the finished notification") { title(DOWNLOADS) == "1 file downloaded" }
    }

    /** Confirms the folder menu's download of Trip; the folder picker comes up once its listing is in. */
    private fun folderMenuDownload(screen: ServerActivity) {
        tap(entryMenu(screen, "Trip"), R.id.folder_menu_download)
        // Confirms the dialog that asks whether to download the whole folder.
        tap(ShadowDialog.getLatestDialog(), R.id.dialog_positive_action)
        // The folder picker is an AlertDialog, so one appearing means the folder's listing is in.
        waitFor(what = "the folder picker") { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
    }

    @Test
    fun downloadAllTheFilesOfAFolder() {
        put(server, "Trip/a.txt", "A")
        put(server, "Trip/b.txt", "B")
        put(server, "Trip/Sub/c.txt", "C")
        val screen = myFiles("Trip").get()
        // The negative action closes the confirmation. Cancel opens no dialog, so the latest
        // dialog checked below is still the confirmation.
        tap(tap(entryMenu(screen, "Trip"), R.id.folder_menu_download), R.id.dialog_negative_action)
        assertFalse("cancel closes the confirmation", ShadowDialog.getLatestDialog().isShowing)
        folderMenuDownload(screen)
        val folder = pickSharedStorage()
        // Two files: only the folder's direct files count, and Sub is not walked.
        waitFor(what = "the finished notification") { title(DOWNLOADS) == "2 files downloaded" }
        assertEquals("A", File(folder, "a.txt").readText())
        assertEquals("B", File(folder, "b.txt").readText())
        assertFalse("folders inside are left", File(folder, "Sub").exists() || File(folder, "c.txt").exists())
    }

    @Test
    fun aFolderDownloadCancelledFromItsNotificationLeavesNothing() {
        put(server, "Trip/a.txt", "A")
        put(server, "Trip/b.txt", "B")
        val screen = myFiles("Trip").get()
        folderMenuDownload(screen)
        // The first file cannot complete while the server is held, so the notification reads 1 of
        // 2 and Cancel lands mid-transfer.
        val folder = server.held {
            val folder = pickSharedStorage()
            assertEquals("Downloading 1 of 2", title(DOWNLOADS))
            press(DOWNLOADS, "Cancel")
            folder
        }
        // Cancel removes the notification and posts no final state.
        assertNull(notification(DOWNLOADS))
        Thread.sleep(300)
        waitFor { true }
        // Neither file exists: not the one that was in progress and not the one that had not
        // started.
        assertFalse(File(folder, "a.txt").exists() || File(folder, "b.txt").exists())
    }

    @Test
    fun sendAFileToAnotherApp() {
        put(server, "invoice.pdf", "%PDF-1.4 invoice")
        val screen = myFiles("invoice.pdf").get()
        tap(entryMenu(screen, "invoice.pdf"), R.id.file_menu_send)
        var chooser: Intent? = null
        waitFor(what = "the app chooser") {
            // Keeps the first chooser intent seen; other started intents are dropped.
            chooser = chooser ?: shadowOf(screen).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reading the stream through the content resolver shows that the address handed to the
        // other app opens the file's bytes.
        assertEquals("%PDF-1.4 invoice", app.contentResolver.openInputStream(stream)!!.use { it.readBytes().decodeToString() })
    }
}
