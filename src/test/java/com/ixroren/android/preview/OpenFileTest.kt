/*
 * Opens files from the file screen and checks that each type reaches the right viewer: text in the
 * note editor, office files in the web preview, audio through a server link, images in the swiping
 * photo viewer and PDFs in the PDF activity. Tests seed files with put and reach them through
 * openFolder and tap. top or nextStarted then catches the fragment or activity that opens.
 * Activities the screen starts are built with Robolectric from their intents, and NoPdfRenderer
 * lets the PDF viewer open without rendering. The PDF tests also check that only a changed file is
 * uploaded, and to its own folder.
 */
package com.ixroren.android.preview

import com.ixroren.android.support.views
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.github.chrisbanes.photoview.PhotoView
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.activity.FCPdfActivity
import com.ixroren.android.activity.PhotoViewerActivity
import com.ixroren.android.fragment.PreviewFragment
import com.ixroren.android.fragment.WebPreviewFragment
import com.ixroren.android.fragment.WriteNoteFragment
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.layOut
import com.ixroren.android.support.nextStarted
import com.ixroren.android.support.put
import com.ixroren.android.support.signIn
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.Base64
import javax.imageio.ImageIO

/**
 * Every test runs with NoPdfRenderer in place of the platform's renderer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoPdfRenderer::class])
class OpenFileTest {
    /**
     * Two accounts: the one the app signs in with, and a second that shares a document with it.
     */
    @get:Rule val server = TestServer("alice:secret:alice@example.com\nbob:pw:bob@example.com\n")

    /**
     * AppState is a shared instance, so it is reset before each test.
     */
    @Before fun freshState() = AppState.getInstance().reset()

    /**
     * An all-black 40 by 30 image encoded in the given format, enough for a viewer to decode.
     */
    private fun image(format: String) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

    /** Opens the PDF [intent] names in the PDF activity, changes its file as an annotation would and saves on leaving. */
    private fun annotateAndSave(intent: android.content.Intent, text: String) {
        val viewer = Robolectric.buildActivity(FCPdfActivity::class.java, intent).setup().get()
        // Writing to the local file the intent points at changes it as an annotation would, so
        // leaving should prompt to save.
        File(intent.data!!.path!!).writeText(text)
        viewer.onBackPressed()
        // The positive button of the dialog shown on leaving saves the file, and the activity must
        // then be finishing.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive_action).performClick()
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun tappedFilesAreDownloadedAndPreviewedByType() {
        put(server, "docs/notes.txt", "shopping list")
        // These bytes reach the previewer unchanged, and the expected content URI is their Base64
        // after the docx MIME type.
        val docx = byteArrayOf(0x50, 0x4b, 3, 4, 9, 8, 7)
        put(server, "docs/report.docx", docx)
        val screen = openFolder(server, "docs")

        tap(screen, "notes.txt")
        val note = top<WriteNoteFragment>(screen)
        assertEquals("shopping list", note.requireView().findViewById<EditText>(R.id.write_note_text).text.toString())
        // Back closes the editor before the next file is tapped.
        screen.onBackPressed()

        tap(screen, "report.docx")
        val web = shadowOf(top<PreviewFragment>(screen).requireView().findViewById<WebView>(R.id.fragment_preview_webview))
        assertEquals("file:///android_asset/viewer/index.html", web.lastLoadedUrl)
        val bridge = web.getJavascriptInterface("Android") as PreviewFragment.JavascriptBridge
        assertEquals("data:application/vnd.openxmlformats-officedocument.wordprocessingml.document;base64,"
            + Base64.getEncoder().encodeToString(docx), bridge.contentUri)
        screen.onBackPressed()
        // Each preview pushed one back-stack entry, and each back removed it.
        assertEquals("entries left on the back stack", 0, screen.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun audioPlaysThroughAnAuthorisedLinkToTheServersFile() {
        put(server, "song.mp3", "ID3 tune")
        val screen = openFolder(server)

        tap(screen, "song.mp3")
        val page = top<WebPreviewFragment>(screen)
        assertEquals("song.mp3", page.requireView().findViewById<TextView>(R.id.web_preview_title).text.toString())
        val url = shadowOf(page.requireView().findViewById<WebView>(R.id.web_preview_webview)).lastLoadedUrl
        // The link goes to the server's download endpoint, not to a local copy.
        assertTrue(url, url.startsWith(server.url + "/core/downloadfile?"))
        // the player has no session cookie: the link itself carries the right to the file
        assertEquals("ID3 tune", URL(url).readText())
    }

    @Test
    fun aDocumentSharedWithoutTheDownloadRightOpensAsTheServersPdf() {
        // The document is written straight into the second user's storage on the server.
        server.file("bob", "docs/plan.docx").apply { parentFile!!.mkdirs(); writeText("the secret plan") }
        // The first answer is the share's XML, and its first shareid element gives the id.
        val made = asUser(server, "bob", "pw", "app/websharepro/quickshare?sharelocation=/bob/docs")[0]
        val id = Regex("<shareid>(.*?)</shareid>").find(made)!!.groupValues[1]
        // Adds the app's user to the share, then takes away the download, write, share and sync
        // rights.
        asUser(server, "bob", "pw", "core/addusertoshare?shareid=$id&userid=alice",
            "app/websharepro/setuseraccessforshare?shareid=$id&userid=alice&download=false&write=false&share=false&sync=false")
        val screen = signIn(server.url).get()
        // Each name is tapped in turn, down to the document.
        for (name in listOf("Shared with me", "bob", "docs", "plan.docx")) tap(screen, name)

        // ISO-8859-1 maps every byte to one character, so the PDF's binary parts read without
        // errors and its text can be searched.
        val pdf = File(nextStarted(screen, FCPdfActivity::class.java).data!!.path!!).readText(Charsets.ISO_8859_1)
        // The PDF comes from the server and must carry the document's text.
        assertTrue(pdf, pdf.startsWith("%PDF") && "the secret plan" in pdf)
    }

    @Test
    fun photoViewerSwipesThroughTheFoldersImagesAndPlaysGifsFromTheFile() {
        put(server, "pics/a.png", image("png"))
        put(server, "pics/b.txt", "not a photo")
        put(server, "pics/c.png", image("png"))
        put(server, "pics/d.gif", image("gif"))
        val screen = openFolder(server, "pics")
        // the tapped row's thumbnail has arrived (the viewer opens with it as the shared element)
        waitFor(what = "the thumbnail") {
            // Laying out on every poll lets the list bind and measure its cells.
            layOut(screen)
            (item(screen, "c.png").findViewById<android.widget.ImageView>(R.id.file_cell_icon).drawable
                is android.graphics.drawable.BitmapDrawable)
        }

        tap(screen, "c.png")
        val viewer = Robolectric.buildActivity(PhotoViewerActivity::class.java, nextStarted(screen, PhotoViewerActivity::class.java))
            .setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.pager)
        val title = viewer.findViewById<TextView>(R.id.photo_preview_title)
        // b.txt is not an image, so the pager holds a.png, c.png and d.gif and opens on c.png.
        assertEquals(3, pager.adapter!!.count)
        assertEquals("c.png", title.text.toString())

        // Index 2 is d.gif, and the title follows the page.
        pager.currentItem = 2
        assertEquals("d.gif", title.text.toString())
        waitFor(what = "the GIF playing") {
            layOut(viewer)
            // A shown PhotoView holding a GifDrawable means the GIF plays from the file.
            views(viewer.window.decorView).filterIsInstance<PhotoView>().any { it.isShown && it.drawable is GifDrawable }
        }
    }

    @Test
    fun aChangedPdfIsSentBackToTheServerAndAnUnchangedOneIsNot() {
        put(server, "docs/guide.pdf", "%PDF-1.4 guide")
        put(server, "docs/other.pdf", "%PDF-1.4 other")
        val screen = openFolder(server, "docs")

        tap(screen, "other.pdf")
        val unchanged = Robolectric.buildActivity(FCPdfActivity::class.java, nextStarted(screen, FCPdfActivity::class.java)).setup().get()
        // The latest dialog is remembered, so it can be shown that leaving an unchanged PDF opens
        // no new one.
        val before = ShadowDialog.getLatestDialog()
        unchanged.onBackPressed()
        assertTrue(unchanged.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog() === before)

        tap(screen, "guide.pdf")
        annotateAndSave(nextStarted(screen, FCPdfActivity::class.java), "%PDF-1.4 guide, annotated")
        // Only guide.pdf changed on the server, and other.pdf keeps its content.
        waitFor(what = "the changes on the server") { server.file("alice", "docs/guide.pdf").readText() == "%PDF-1.4 guide, annotated" }
        assertEquals("%PDF-1.4 other", server.file("alice", "docs/other.pdf").readText())
    }

    @Test
    fun aPdfFoundBySearchSendsItsChangesToItsOwnFolder() {
        put(server, "docs/guide.pdf", "%PDF-1.4 guide")
        val screen = openFolder(server)
        screen.findViewById<View>(R.id.toolbar_search).performClick()
        searchFor(screen, "guide")
        tap(screen, "guide.pdf")

        // The file was reached by search, yet the save must land in docs, its own folder, and no
        // copy may appear at the root.
        annotateAndSave(nextStarted(screen, FCPdfActivity::class.java), "%PDF-1.4 guide, annotated")
        waitFor(what = "the changes on the server") { server.file("alice", "docs/guide.pdf").readText() == "%PDF-1.4 guide, annotated" }
        assertFalse(server.file("alice", "guide.pdf").exists())
    }
}
