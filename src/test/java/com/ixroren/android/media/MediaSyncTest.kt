/*
 * Runs media sync from the device's DCIM/Camera folder to the signed-in server and checks the
 * files that arrive in the device's folder there. Before each test the shared syncing flag is
 * cleared and the network is shadowed as Wi-Fi. openSettings signs in and builds the settings
 * screen from the intent the drawer click starts. Choosing the target in its dialog starts a pass,
 * and the tests then poll the server's files and AppState's sync fields until the pass has done
 * its work.
 */
package com.ixroren.android.media

import android.app.DialogFragment
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.ListView
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.activity.SettingsActivity
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.launchApp
import com.ixroren.android.support.nextStarted
import com.ixroren.android.support.signIn
import com.ixroren.android.support.texts
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class MediaSyncTest {
    @get:Rule val server = TestServer()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the path is built on each use from the shadowed external storage.
     */
    private val camera get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
    /** The device's folder under the server's media store (the profile has no owner name here). */
    private fun remote(name: String = "") = server.file("alice", "MediaSync/Android-${Build.BRAND}-${Build.MODEL}/$name")

    @Before
    fun deviceOnWifi() {
        // The sync service outlives a test (it is kept in the app's state); a pass cut short by an earlier test
        // must not look like one running now.
        AppState.getInstance().isSyncing = false
        network(ConnectivityManager.TYPE_WIFI)
    }

    private fun network(type: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // A connected, available network of the given type with subtype 0; the type is the only
        // thing the tests change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    }

    /**
     * Random content makes the byte comparisons fail on a missing or misordered part; the folder
     * is created on every call.
     */
    private fun media(name: String, size: Int) = File(camera.apply { mkdirs() }, name).apply { writeBytes(Random.nextBytes(size)) }

    /** Signs alice in and opens the settings screen from the file screen's drawer. */
    private fun openSettings(): SettingsActivity {
        val files: ServerActivity = signIn(server.url).get()
        files.findViewById<View>(R.id.drawer_settings).performClick()
        return Robolectric.buildActivity(SettingsActivity::class.java, nextStarted(files, SettingsActivity::class.java)).setup().get()
    }

    private fun dialog(settings: SettingsActivity, row: Int, tag: String): DialogFragment {
        settings.findViewById<View>(row).performClick()
        var shown: DialogFragment? = null
        // Polls until the fragment with the tag exists and its dialog is showing; the last
        // fragment found is kept and returned.
        waitFor(what = tag) { shown = settings.fragmentManager.findFragmentByTag(tag) as DialogFragment?; shown?.dialog?.isShowing == true }
        return shown!!
    }

    /** Opens the target dialog and waits for the signed-in server to be offered. */
    private fun targetList(settings: SettingsActivity): ListView {
        val list = dialog(settings, R.id.settings_media_sync_target_row, "MediaSyncTargetDialog").dialog.findViewById<ListView>(R.id.media_sync_target_list)
        // Exactly one entry is expected: the single signed-in server.
        waitFor(what = "the server offered as target") { list.adapter?.count == 1 }
        return list
    }

    private fun chooseTarget(settings: SettingsActivity) {
        val list = targetList(settings)
        // The row shows the user name first and then the server URL.
        assertEquals(listOf("alice", server.url), texts(list.adapter.getView(0, null, list)))
        shadowOf(list).performItemClick(0)
    }

    @Test
    fun choosingTheTargetInSettingsUploadsNewCameraMediaIntoTheDeviceFolder() {
        val photo = media("IMG_0001.jpg", 1_200_000) // three chunks
        val video = media("VID_0002.mp4", 70_000)
        val settings = openSettings()

        chooseTarget(settings)

        // The photo must reach its full length, because a file on the server can be partial while
        // its chunks arrive.
        waitFor(20, "both files on the server") { remote(photo.name).length() == photo.length() && remote(video.name).exists() }
        assertArrayEquals(photo.readBytes(), remote(photo.name).readBytes())
        assertArrayEquals(video.readBytes(), remote(video.name).readBytes())
        waitFor(what = "the target shown") { texts(settings.window.decorView).contains("alice @ ${server.url}") }
    }

    @Test
    fun filesAlreadyInTheDeviceFolderAreSkipped() {
        remote().mkdirs()
        // The server copy is named IMG_0001.JPG and the device file img_0001.jpg, so the two names
        // differ only in case.
        val kept = remote("IMG_0001.JPG").apply { writeText("already there") }
        media("img_0001.jpg", 5_000)
        val fresh = media("IMG_0002.jpg", 5_000)

        chooseTarget(openSettings())

        waitFor(what = "the new photo uploaded") { remote(fresh.name).length() == fresh.length() }
        // Waiting until the pass ends with nothing queued lets the list check below catch a late
        // upload of the skipped photo, if one came.
        waitFor(what = "the pass to end") { !AppState.getInstance().isSyncing && AppState.getInstance().mediaSyncQueuedCount == 0 }
        assertEquals("already there", kept.readText())
        // Exactly two files: the kept one, unchanged, and the new photo, with no copy under the
        // lower-case name.
        assertEquals(listOf("IMG_0001.JPG", fresh.name), remote().list()!!.sorted())
    }

    @Test
    fun wifiOnlySyncWaitsWhileTheDeviceIsOnMobileData() {
        // The device is on mobile data when the target is chosen; the pass is expected to stop on
        // the network and upload nothing.
        network(ConnectivityManager.TYPE_MOBILE)
        media("IMG_0001.jpg", 5_000)
        val settings = openSettings()

        chooseTarget(settings)
        val status = dialog(settings, R.id.settings_media_sync_status_row, "MediaSyncStatusDialog")
        val rows = status.dialog.findViewById<ListView>(R.id.media_sync_view_status)
        waitFor(what = "the network problem shown") {
            texts(status.dialog.window!!.decorView).containsAll(listOf(app.getString(R.string.mediasync_exception), app.getString(R.string.mediasync_network_short)))
        }
        // Clicking the first status row brings up the long form of the network message.
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        waitFor(what = "the long message") { texts(settings.window.decorView).contains(app.getString(R.string.mediasync_network_long)) }
        // Not even the device folder is created.
        assertFalse(remote().exists())
    }

    @Test
    fun theStatusDialogFollowsAPassWhileItIsOpen() {
        // 20 MB keeps the upload going long enough to hold the server and watch the running state.
        val video = media("VID_0001.mp4", 20_000_000)
        val settings = openSettings()
        val status = dialog(settings, R.id.settings_media_sync_status_row, "MediaSyncStatusDialog")
        val shown = { texts(status.dialog.window!!.decorView) }
        shadowOf(targetList(settings)).performItemClick(0)

        waitFor(what = "the upload started") { AppState.getInstance().mediaSyncCurrentFile == video.name }
        // The server answers nothing while its lock is held: the upload waits on its chunk.
        val lock = TestServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server)
        synchronized(lock) {
            waitFor(what = "the running state") { shown().containsAll(listOf(app.getString(R.string.mediasync_running), video.name)) }
            // The timer's run while the pass uploads starts no second pass.
            val passes = { FirebaseAnalytics.getInstance(app).loggedEvents.count { it.first == "do_media_sync" } }
            val before = passes()
            // runSync is the timer's entry point. The do_media_sync event count before and after
            // the call shows it started no pass while one was running.
            AppState.getInstance().mediaSyncService.runSync()
            assertEquals(before, passes())
        }

        waitFor(30, "the video uploaded") { remote(video.name).length() == video.length() }
        waitFor(what = "the finished pass shown") {
            val rows = shown()
            // The row after the last-attempt label holds its value, which reads "--" until a pass
            // has finished.
            rows.containsAll(listOf(app.getString(R.string.mediasync_idle), "100 %")) &&
                rows[rows.indexOf(app.getString(R.string.mediasync_last_attempt)) + 1] != "--"
        }
    }

    @Test
    fun turningMediaSyncOffStopsThePassAndItStaysStopped() {
        media("IMG_0001.jpg", 5_000)
        val settings = openSettings()

        chooseTarget(settings)
        // The switch turns sync off after choosing the target has already started a pass; the
        // device folder appearing shows that this pass began.
        settings.findViewById<View>(R.id.settings_media_sync_enabled).performClick()
        waitFor(what = "the device folder made") { remote().isDirectory }
        settle()
        // The app comes to the front again: its launcher screen resumes, which starts media sync.
        launchApp()
        settle()

        // The folder stays empty: neither the running pass nor the one the resume starts uploads
        // the photo.
        assertEquals(emptyList<String>(), remote().list()!!.toList())
        assertEquals(app.getString(R.string.mediasync_disabled_short), AppState.getInstance().mediaSyncStatusShort)
    }

    private fun settle() {
        // Waits a fixed 1.5 s of wall-clock time; the condition turns true only once that time has
        // passed, so the wait never ends early.
        val end = System.currentTimeMillis() + 1500
        waitFor(what = "a moment") { System.currentTimeMillis() > end }
    }
}
