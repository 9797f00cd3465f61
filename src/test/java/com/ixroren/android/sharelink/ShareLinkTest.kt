/*
 * Tests opening share links, where makeShare creates a share on the TestServer and openShareLink
 * shows the screen for its link. The tests browse a public folder, unlock password shares, show
 * and download a single file, and upload into an upload-only share. Files leave the screen as
 * started intents, which started reads back. Player links are fetched with a plain OkHttpClient,
 * so only the link itself can grant access. Failure cases check that a retry button and the
 * matching snackbar appear.
 */
package com.ixroren.android.sharelink

import com.ixroren.android.support.snackbars
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ixroren.android.R
import com.ixroren.android.activity.CustomGalleryActivity
import com.ixroren.android.fragment.UploadOptionsDialog
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.closeSnackbar
import com.ixroren.android.support.put
import com.ixroren.android.support.waitFor
import com.pspdfkit.ui.PdfActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareLinkTest {
    @get:Rule
    val server = TestServer()

    /** The next activity [activity] starts that [match]es. */
    private fun started(activity: Activity, what: String, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        waitFor(what = what) {
            // A started intent that doesn't match is taken from the queue and dropped, so only the
            // first match is kept.
            found = found ?: shadowOf(activity).nextStartedActivity?.takeIf(match)
            found != null
        }
        return found!!
    }

    /** Opens [url] as a player app does, without the app's cookies. */
    private fun get(url: String) = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute()

    @Test
    fun publicFolderShareIsBrowsedAndItsFilesOpen() {
        put(server, "pub/docs/report.csv", "a,b\n1,2\n")
        put(server, "pub/docs/clip.mp4", "video")
        put(server, "pub/top.csv", "x")
        val activity = openShareLink(makeShare(server, "/alice/pub"))

        waitFor(what = "the shared folder") { row(activity, "docs") != null && row(activity, "top.csv") != null }
        row(activity, "docs")!!.performClick()
        waitFor(what = "the sub-folder") { row(activity, "report.csv") != null }
        // Inside a sub-folder, the title shows that folder's name.
        assertEquals("docs", activity.findViewById<TextView>(R.id.share_display_title).text.toString())

        row(activity, "report.csv")!!.performClick()
        val chooser = started(activity, "the open-with chooser") { it.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the real ACTION_VIEW intent, whose content Uri must give the CSV
        // bytes.
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("a,b\n1,2\n", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())

        // audio and video go to a player app as a download link
        row(activity, "clip.mp4")!!.performClick()
        val player = started(activity, "the player") { it.action == Intent.ACTION_VIEW }
        assertEquals("video/mp4", player.type)
        // The link is fetched outside the app, and its body is the file's content.
        assertEquals("video", get(player.data.toString()).use { it.body!!.string() })

        // the toolbar's back goes up one folder
        activity.findViewById<View>(R.id.share_display_close_button).performClick()
        waitFor(what = "the shared folder again") { row(activity, "top.csv") != null }
        // Back at the share's top level, the title returns to the app name.
        assertEquals(activity.getString(R.string.app_name), activity.findViewById<TextView>(R.id.share_display_title).text.toString())
    }

    @Test
    fun protectedShareAsksForThePasswordAndTellsAWrongOne() {
        put(server, "locked/plan.csv", "secret plan")
        put(server, "locked/talk.mp3", "audio")
        put(server, "private.txt", "not shared")
        val activity = openShareLink(makeShare(server, "/alice/locked", password = "pw1"))
        val input = activity.findViewById<EditText>(R.id.share_display_password_input)
        val ok = activity.findViewById<View>(R.id.share_display_password_button)
        // A password share first shows the password button instead of rows.
        assertTrue(ok.isShown)

        // An empty password gives a hint instead of a login attempt.
        ok.performClick()
        waitFor(what = "the empty-password hint") {
            activity.getString(R.string.share_display_empty_password_toast) in snackbars(activity)
        }
        // The hint is closed so that the next wait can't be satisfied by an old snackbar.
        closeSnackbar(activity, activity.getString(R.string.share_display_empty_password_toast))

        input.setText("wrong")
        ok.performClick()
        waitFor(what = "the wrong-password message") {
            // After a wrong password the button stays shown and no rows appear.
            activity.getString(R.string.login_failure) in snackbars(activity) && ok.isShown
        }
        assertNull(row(activity, "plan.csv"))

        input.setText("pw1")
        ok.performClick()
        waitFor(what = "the unlocked folder") { row(activity, "plan.csv") != null }
        // The password form hides once the share is unlocked.
        assertTrue(!ok.isShown)

        // the player's link opens the unlocked share's audio, and no file outside the share
        row(activity, "talk.mp3")!!.performClick()
        val player = started(activity, "the player") { it.action == Intent.ACTION_VIEW }
        assertEquals("audio", get(player.data.toString()).use { it.body!!.string() })
        val token = player.data!!.getQueryParameter("authtoken")
        // The same authtoken asked for a file outside the share gets 401.
        assertEquals(401, get("${server.url}/core/downloadfile?filepath=/alice/private.txt&authtoken=$token").use { it.code })
    }

    @Test
    fun protectedSharedPdfOpensInTheViewerFromItsDownloadedCopy() {
        put(server, "guide.pdf", "%PDF-1.4 guide")
        val activity = openShareLink(makeShare(server, "/alice/guide.pdf", password = "pw2"))
        activity.findViewById<EditText>(R.id.share_display_password_input).setText("pw2")
        activity.findViewById<View>(R.id.share_display_password_button).performClick()

        val viewer = started(activity, "the PDF viewer") { it.component?.className == PdfActivity::class.java.name }
        // The viewer is given a local file path whose text is the server file's, so it opens the
        // downloaded copy.
        assertEquals("%PDF-1.4 guide", File(viewer.data!!.path!!).readText())
    }

    @Test
    fun singleSharedFileShowsItsDetailsAndDownloadsIntoTheDownloadFolder() {
        put(server, "notes.dat", "twelve bytes")
        val downloads = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The downloads folder is set in preferences before the screen opens.
        app.getSharedPreferences("Wexfgearq", 0).edit().putString("GLOBAL_DOWNLOADS_FOLDER", downloads.path).commit()
        val activity = openShareLink(makeShare(server, "/alice/notes.dat"))

        val name = activity.findViewById<TextView>(R.id.share_display_file_name)
        waitFor(what = "the file's details") { name.isShown }
        assertEquals("notes.dat", name.text.toString())
        assertEquals("notes.dat", activity.findViewById<TextView>(R.id.share_display_title).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.share_display_file_size).text.isNotBlank())

        activity.findViewById<View>(R.id.share_display_file_download).performClick()
        // "twelve bytes" is 12 bytes long, so the wait ends only on a complete copy.
        waitFor(what = "the downloaded file") { File(downloads, "notes.dat").length() == 12L }
        assertEquals("twelve bytes", File(downloads, "notes.dat").readText())

        // a link to a file without a share (as once its share is deleted) says so and offers Retry
        val gone = openShareLink(makeShare(server, "/alice/notes.dat").replace("notes.dat", "gone.dat"))
        waitFor(what = "the retry button") { gone.findViewById<View>(R.id.share_display_retry).isShown }
        assertTrue(gone.getString(R.string.share_display_fileinfo_fail) in snackbars(gone))

        // a copy that can't be saved (a folder stands at its place in the cache) says so and offers Retry
        put(server, "memo.txt", "memo")
        // A directory at the copy's cache path makes saving the copy fail.
        File(app.externalCacheDir, "memo.txt").mkdirs()
        val unsaved = openShareLink(makeShare(server, "/alice/memo.txt"))
        waitFor(what = "the retry button after the failed copy") { unsaved.findViewById<View>(R.id.share_display_retry).isShown }
        assertTrue(unsaved.getString(R.string.download_notcompleted) in snackbars(unsaved))

        // a copy the server refuses (the share's one download taken) offers Retry too
        put(server, "once.txt", "once")
        // With a limit of one download, opening the share twice is enough for the server to
        // refuse.
        val once = makeShare(server, "/alice/once.txt", maxDownloads = 1)
        openShareLink(once)
        // The first opening must finish its copy first, or the second could still count as the
        // allowed download.
        waitFor(what = "the one download") { File(app.externalCacheDir, "once.txt").exists() }
        val refused = openShareLink(once)
        waitFor(what = "the retry button after the refused copy") { refused.findViewById<View>(R.id.share_display_retry).isShown }

        // a parameter without a value is read as empty; a link without a query, or no URL at all, loads nothing
        val bare = openShareLink(makeShare(server, "/alice/notes.dat") + "&preview")
        waitFor(what = "the details from a link with a bare parameter") { bare.findViewById<View>(R.id.share_display_file_name).isShown }
        for (link in listOf("${server.url}/url/none", "nothing")) {
            val retry = openShareLink(link).findViewById<View>(R.id.share_display_retry)
            // A link with no query, and text that is not a URL, both leave the retry button shown
            // but disabled.
            assertTrue(retry.isShown && !retry.isEnabled)
        }
    }

    @Test
    fun uploadShareTakesFilesFromThePickerAndTheGallery() {
        server.file("alice", "inbox").mkdirs()
        val activity = openShareLink(makeShare(server, "/alice/inbox", uploadOnly = true))
        val upload = activity.findViewById<View>(R.id.fragment_filelist_upload_only_button)
        waitFor(what = "the upload button") { upload?.isShown == true }
        // An upload-only share lists no files.
        assertNull(row(activity, "anything"))

        // Row 2 of the source list is the system file picker and row 0 is the app's gallery.
        val picker = chooseSource(activity, upload, 2)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // the picking app hands over a content Uri of its own, with the file's name and bytes
        val uri = android.net.Uri.parse("content://picker.example/doc/7")
        shadowOf(activity.contentResolver).registerInputStream(uri, "from the picker".byteInputStream())
        // The cursor returns "notes.txt" for any column, which the upload reads as the file's
        // name.
        shadowOf(activity.contentResolver).setCursor(uri,
            object : org.robolectric.fakes.BaseCursor() {
                override fun moveToFirst() = true
                override fun getString(column: Int) = "notes.txt"
                override fun close() {}
            })
        // The picked Uri comes back as the picker's result, and the screen uploads it into the
        // share.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor(what = "the picked file on the server") { server.file("alice", "inbox/notes.txt").exists() }
        assertEquals("from the picker", server.file("alice", "inbox/notes.txt").readText())

        val gallery = chooseSource(activity, upload, 0)
        assertEquals(CustomGalleryActivity::class.java.name, gallery.intent.component!!.className)
        // SELECT_MODE must be 1 in the gallery request.
        assertEquals(1, gallery.intent.getIntExtra("SELECT_MODE", 0))
        val photo = File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg").apply { parentFile!!.mkdirs(); writeText("jpeg") }
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("RESULT_DATA", arrayListOf(photo.path)))
        waitFor(what = "the gallery photo on the server") { server.file("alice", "inbox/beach.jpg").exists() }
        assertEquals("jpeg", server.file("alice", "inbox/beach.jpg").readText())
    }

    /** Presses the upload button, picks row [position] of the source list, and gives the screen it asked for. */
    private fun chooseSource(activity: Activity, upload: View, position: Int): ShadowActivity.IntentForResult {
        upload.performClick()
        val fm = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager
        var list: ListView? = null
        waitFor(what = "the upload sources") {
            // The dialog's list may not be laid out yet, so the wait looks for the latest
            // UploadOptionsDialog until its list has more than position children.
            list = fm.fragments.filterIsInstance<UploadOptionsDialog>().lastOrNull()?.dialog?.findViewById(R.id.xferList)
            (list?.childCount ?: 0) > position
        }
        list!!.performItemClick(list!!.getChildAt(position), position, list!!.adapter.getItemId(position))
        var next: ShadowActivity.IntentForResult? = null
        // The chosen source starts for a result, and the tests later feed that result back through
        // receiveResult.
        waitFor(what = "the chosen source") { next = shadowOf(activity).nextStartedActivityForResult; next != null }
        return next!!
    }
}
