/*
 * Drives the document scanner from start to upload in Robolectric, with native graphics so the
 * bitmaps are really drawn, encoded and decoded. A test signs in and opens My Files, then starts
 * the camera screen as the licence-checked code would, captures a generated picture, moves the
 * page corners on the border screen, and enhances the page on the processing screen. The forwarded
 * result is then handed back to ServerActivity, whose dialog names the file and uploads it.
 * AppState's scanPages list is shared state: every screen writes pages into it and the tests read
 * sizes back from it. The helpers must run in order, since each one takes the activity or intent
 * the previous one produced.
 */
package com.ixroren.android.scan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.scanner.camera.ScanActivity
import com.ixroren.android.scanner.enhance.ImageProcessingActivity
import com.ixroren.android.scanner.processing.BorderDetectionActivity
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.nextStarted
import com.ixroren.android.support.signIn
import com.ixroren.android.support.texts
import com.ixroren.android.support.waitFor
import com.thegrizzlylabs.geniusscan.sdk.ui.BorderDetectionImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanDocumentTest {
    @get:Rule val server = TestServer()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so it reads AppState again on every use.
     */
    private val pages get() = AppState.getInstance().scanPages

    /** A photo of a page as the camera stand-in hands it over: a white sheet on a dark table. */
    private fun picture(name: String): File {
        // 800×600 is the size every later size is compared to.
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.DKGRAY) }
        return File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    private fun size(path: String) = BitmapFactory.Options().apply {
        // Only the header is decoded; decodeFile returns no bitmap but fills outWidth and
        // outHeight.
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, this)
    }.let { it.outWidth to it.outHeight }

    /** Signs alice in and opens My Files, the folder the scan goes to. */
    private fun myFiles(listed: String? = null): ServerActivity {
        val files = signIn(server.url).get()
        waitFor(what = "the root listing") { texts(files.window.decorView).contains("My Files") }
        var row: View = findText(files.window.decorView, "My Files")!!
        // The text view itself is not clickable, so the walk climbs parents to the clickable row.
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        // The wait ends only on /alice, and on the listed name when one is given, so names already
        // on the server are known before the scan starts.
        waitFor(what = "My Files open") { files.currentStack.peek() == "/alice" && (listed == null || texts(files.window.decorView).contains(listed)) }
        return files
    }

    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        // Depth-first search returning the first view whose whole text equals the one sought.
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    /** What the code behind the scanner's licence check does: no pages yet, then the camera screen for a result. */
    private fun startScan(files: ServerActivity, picture: File): Intent {
        // With the camera permission granted, ScanActivity does not stop to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Pages left from an earlier scan would be counted in the result.
        pages.clear()
        // Request code 789 is the one finish passes back to ServerActivity.
        files.startActivityForResult(Intent(files, ScanActivity::class.java).putExtra(PICTURE, picture.path), 789)
        // Robolectric records the start instead of launching it, so the intent is taken back to
        // build the camera screen by hand.
        return shadowOf(files).nextStartedActivityForResult.intent
    }

    /** The camera screen takes the picture; the border screen opens on it with the page's corners detected. */
    private fun capture(camera: Intent): BorderDetectionActivity {
        val scan = Robolectric.buildActivity(ScanActivity::class.java, camera).setup().get()
        scan.findViewById<View>(R.id.captureButton).performClick()
        val next = nextStarted(scan, BorderDetectionActivity::class.java)
        // FLAG_ACTIVITY_FORWARD_RESULT passes the final result past the camera screens to the
        // request made by ServerActivity.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        val border = Robolectric.buildActivity(BorderDetectionActivity::class.java, next).setup().get()
        // The wait needs both the corners set on the last page and the progress dialog closed.
        waitFor(what = "the corners detected") { pages.last().quadrangle != null && !ShadowDialog.getLatestDialog().isShowing }
        return border
    }

    /** Moves the page's left and top edges a quarter into the picture, dragging its corners as a finger does. */
    private fun cutLeftAndTop(border: BorderDetectionActivity) {
        val view = border.findViewById<BorderDetectionImageView>(R.id.image_view)
        // Each move is from (x, y) to (x, y) as fractions of the image. The top-left corner goes
        // from (0, 0) to (.25, .25), the top-right from (1, 0) to (1, .25), and the bottom-left
        // from (0, 1) to (.25, 1).
        for (move in listOf(floatArrayOf(0f, 0f, .25f, .25f), floatArrayOf(1f, 0f, 1f, .25f), floatArrayOf(0f, 1f, .25f, 1f))) {
            val points = floatArrayOf(move[0] * view.drawable.intrinsicWidth, move[1] * view.drawable.intrinsicHeight,
                move[2] * view.drawable.intrinsicWidth, move[3] * view.drawable.intrinsicHeight)
            // Image pixels are mapped through the image matrix into view coordinates. Padding is
            // added when the event is built.
            view.imageMatrix.mapPoints(points)
            val t = SystemClock.uptimeMillis()
            // DOWN uses the start point (index 0), while MOVE and UP use the end point (index 2).
            // All three events share one timestamp.
            for ((action, i) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 2, MotionEvent.ACTION_UP to 2)) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, points[i] + view.paddingLeft, points[i + 1] + view.paddingTop, 0))
            }
        }
    }

    private fun process(border: BorderDetectionActivity): ImageProcessingActivity {
        border.findViewById<View>(R.id.border_detection_select).performClick()
        val next = nextStarted(border, ImageProcessingActivity::class.java)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        val processing = Robolectric.buildActivity(ImageProcessingActivity::class.java, next).setup().get()
        waitEnhanced(processing)
        return processing
    }

    private fun waitEnhanced(processing: ImageProcessingActivity) =
        waitFor(what = "the enhanced page") { processing.findViewById<View>(R.id.image_processing_loader).visibility == View.GONE }

    /** Done on the last page: the result reaches the file screen (the camera screens forward it). */
    private fun finish(files: ServerActivity, processing: ImageProcessingActivity): MaterialDialog {
        processing.findViewById<View>(R.id.image_processing_done).performClick()
        // The processing screen finishing shows that Done ended the camera flow.
        assertTrue(processing.isFinishing)
        // Android hands the forwarded result to the screen that asked for it (Robolectric keeps the request code
        // of the camera screen's last start, which "add page" made without one).
        ServerActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(files, 789, shadowOf(processing).resultCode, null)
        // Only the file info dialog has the filename field, so other shown dialogs are skipped.
        return ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.scan_file_info_filename) != null } as MaterialDialog
    }

    private fun save(dialog: MaterialDialog, name: String) {
        // The typed name is the base name; the extension comes from the format chosen.
        dialog.getCustomView().findViewById<TextView>(R.id.scan_file_info_filename).text = name
        dialog.getCustomView().findViewById<View>(R.id.dialog_ok).performClick()
    }

    @Test
    fun theScanEntryOfTheAddSheetStopsAtTheScannersLicenceCheck() {
        val files = myFiles()
        files.findViewById<View>(R.id.folder_actions_fab).performClick()
        val sheet = ShadowDialog.getLatestDialog() as MaterialDialog
        // The entry has the id add_content_video but must carry the scan label.
        val entry = sheet.getCustomView().findViewById<View>(R.id.add_content_video)
        assertTrue(texts(entry).contains(app.getString(R.string.label_scan_document)))

        entry.performClick()

        waitFor(what = "the licence error") { texts(files.window.decorView).contains(app.getString(R.string.scan_init_fail)) }
        // All recorded starts are drained, and none may be the camera screen.
        assertTrue(generateSequence { shadowOf(files).nextStartedActivity }.none { it.component?.className == ScanActivity::class.java.name })
    }

    @Test
    fun twoScannedPagesAreUploadedAsOnePdfIntoTheCurrentFolder() {
        val files = myFiles()
        val camera = startScan(files, picture("page1.jpg"))

        val border = capture(camera)
        cutLeftAndTop(border)
        val first = process(border)
        // The page is cut to its corners.
        assertEquals(600 to 450, size(pages[0].enhancedImage.getAbsolutePath(app)))
        first.findViewById<View>(R.id.image_processing_rotate_right).performClick()
        waitEnhanced(first)
        // Rotating right swaps the sides to 450×600, and the enhanced page must be awaited again.
        assertEquals(450 to 600, size(pages[0].enhancedImage.getAbsolutePath(app)))

        first.findViewById<View>(R.id.image_processing_add_page).performClick()
        // The add-page start carries no picture, so the second photo's path is added here.
        val again = nextStarted(first, ScanActivity::class.java).putExtra(PICTURE, picture("page2.jpg").path)
        val second = process(capture(again))
        assertEquals(2, pages.size)
        // The second page had no corners moved, so it keeps the full 800×600.
        assertEquals(800 to 600, size(pages[1].enhancedImage.getAbsolutePath(app)))

        val dialog = finish(files, second)
        // A JPG holds one page: no format choice for two.
        assertEquals(View.GONE, dialog.getCustomView().findViewById<RadioGroup>(R.id.scan_file_info_extension_radiogroup).visibility)
        save(dialog, "Receipt")

        val uploaded = server.file("alice", "Receipt.pdf")
        // The longer wait ends only when "%%EOF" is present, so a PDF still being written is not
        // read.
        waitFor(20, "the PDF uploaded") { uploaded.length() > 0 && String(uploaded.readBytes(), Charsets.ISO_8859_1).contains("%%EOF") }
        val pdf = String(uploaded.readBytes(), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // The \b keeps "/Type /Pages" from matching, so only the two page objects are counted.
        assertEquals(2, Regex("/Type\\s*/Page\\b").findAll(pdf).count())
    }

    @Test
    fun aOnePageScanSavedAsJpgTakesAFreeName() {
        // An older Receipt.jpg already takes the name the scan will ask for.
        server.file("alice", "Receipt.jpg").apply { parentFile!!.mkdirs() }.writeText("an older receipt")
        // Waiting for Receipt.jpg in the listing means the screen already knows that name is
        // taken.
        val files = myFiles("Receipt.jpg")
        val camera = startScan(files, picture("page.jpg"))
        val border = capture(camera)
        cutLeftAndTop(border)
        // "Full page" puts the corners back on the whole picture.
        border.findViewById<View>(R.id.border_detection_full_image).performClick()
        val processing = process(border)

        val dialog = finish(files, processing)
        dialog.getCustomView().findViewById<RadioGroup>(R.id.scan_file_info_extension_radiogroup).check(R.id.scan_file_info_jpg)
        // Choosing JPG changes the extension shown next to the name.
        assertEquals(".jpg", dialog.getCustomView().findViewById<TextView>(R.id.scan_file_info_extension).text.toString())
        save(dialog, "Receipt")

        // The taken name makes the upload use the next free name, Receipt(1).jpg.
        val uploaded = server.file("alice", "Receipt(1).jpg")
        // 800×600 shows that "Full page" undid the cut.
        waitFor(20, "the JPG uploaded") { uploaded.length() > 0 && size(uploaded.path) == 800 to 600 }
        // The older file keeps its content, so nothing was overwritten.
        assertEquals("an older receipt", server.file("alice", "Receipt.jpg").readText())
    }

    private companion object {
        /**
         * The intent extra key under which ScanActivity is given the path of the picture it
         * captures.
         */
        const val PICTURE = "com.thegrizzlylabs.geniusscan.sdk.camera.PICTURE_PATH"
    }
}
