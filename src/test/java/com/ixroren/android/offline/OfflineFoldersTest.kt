/*
 * Exercises folders kept offline from start to finish. A folder is switched offline from its menu,
 * its files are recorded in the offline database and copied under the local root, and later syncs,
 * removals, a new session and a remote wipe are checked against both the server and the database.
 * Every test starts from freshProcess and builds the same Trip tree through myFiles. Most tests
 * then call keepOffline, which waits for the records and for the end of the sync. Database reads
 * go through query off the main thread, and waits on a sync watch the running flag in AppState.
 */
package com.ixroren.android.offline

import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.offline.model.OfflineFolder
import com.ixroren.android.room.databases.OfflineFilesDatabase
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.entryMenu
import com.ixroren.android.support.nextStarted
import com.ixroren.android.support.put
import com.ixroren.android.support.signIn
import com.ixroren.android.support.snackbars
import com.ixroren.android.support.waitFor
import com.ixroren.android.support.waitRow
import com.ixroren.android.sync.OfflineSyncTask
import com.ixroren.android.transfers.app
import com.ixroren.android.transfers.openMyFiles
import com.ixroren.android.util.OfflineSyncUtils
import com.ixroren.android.util.OfflineSyncUtils.SyncMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.util.concurrent.PausedExecutorService
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.util.concurrent.Executors

/** Folders kept offline: made from the folder menu, synced, dropped, loaded per session, wiped. */
@RunWith(RobolectricTestRunner::class)
class OfflineFoldersTest {
    @get:Rule
    val server = TestServer()

    /**
     * A fresh process: no database opened yet, no sync running. The sync bar's spinner asks for frame after frame;
     * frames run only as the clock moves, as on a device, instead of each frame moving the clock within one idle.
     */
    @Before
    fun freshProcess() {
        ShadowChoreographer.setPaused(true)
        // Clears the database class's static instance field by reflection, so getInstance opens a
        // new database for this test.
        OfflineFilesDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // AppState is a shared instance, so both flags are set back here; a value left by another
        // test would change what synced and the sync bar see.
        AppState.getInstance().isOfflineSyncRunning = false
        AppState.getInstance().isSyncStatusHidden = false
        // Tests start on Wi-Fi, and onWifi(false) switches to mobile.
        onWifi(true)
    }

    private fun onWifi(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Both cases report a connected network; only its type changes between Wi-Fi and mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            if (on) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
    }

    /**
     * A getter, so every use calls getInstance again and gets the database opened after the reset.
     */
    private val db get() = OfflineFilesDatabase.getInstance(app)

    /** Room refuses the main thread, as the app's own tasks do. */
    private fun <T> query(q: () -> T): T = Executors.newSingleThreadExecutor().submit(q).get()

    /**
     * Each read runs through query, whose get() blocks until the single-thread executor has
     * finished and rethrows any failure wrapped in an ExecutionException.
     */
    private fun folders(): List<OfflineFolder> = query { db.offlineFolderDao().getAll().toList() }

    /**
     * Gathers the records of every recorded folder and returns their server paths as a set, so
     * their order doesn't matter.
     */
    private fun recordPaths(): Set<String> =
        query { db.offlineRecordDao().getByFolderIds(db.offlineFolderDao().getAll().map { it.id }.toLongArray()).map { it.path }.toSet() }

    /** The offline copy of the server file [name] on the device. */
    private fun local(name: String) = OfflineSyncTask.getLocalRoot(app).walk().firstOrNull { it.name == name }

    private fun myFiles(): ServerActivity {
        // A file one level down in Sub makes the sync descend into subfolders.
        put(server, "Trip/a.txt", "A")
        put(server, "Trip/Sub/b.txt", "B")
        val screen = signIn(server.url).get()
        openMyFiles(screen)
        waitRow(screen, "Trip")
        return screen
    }

    /** Waits for the offline sync to end. */
    private fun synced() = waitFor(20, "the offline sync to end") { !AppState.getInstance().isOfflineSyncRunning }

    /** The folder menu's offline switch, then the sync type dialog's choice. */
    private fun keepOffline(screen: ServerActivity, twoWay: Boolean) {
        entryMenu(screen, "Trip").findViewById<Switch>(R.id.folder_menu_offline_switch).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(if (twoWay) R.id.sync_type_dialog_two_way_button else R.id.sync_type_dialog_one_way_button).performClick()
        dialog.findViewById<View>(R.id.dialog_positive_action).performClick()
        // Both files, with their paths under the user's root, must be recorded before the wait for
        // the sync's end.
        waitFor(what = "the recorded tree") { recordPaths() == setOf("/alice/Trip/a.txt", "/alice/Trip/Sub/b.txt") }
        // synced passes 20 as waitFor's first argument, a longer limit than the calls that give
        // none.
        synced()
    }

    /** Lets [ms] of the device's clock pass, a frame a turn. */
    private fun pass(ms: Long) = SystemClock.uptimeMillis().let { start -> waitFor(what = "$ms ms") { SystemClock.uptimeMillis() >= start + ms } }

    @Test
    fun aFolderKeptOfflineIsRecordedAndCopiedToTheDevice() {
        val screen = myFiles()
        keepOffline(screen, twoWay = true)
        assertEquals(listOf("/alice/Trip" to SyncMode.TWO_WAY), folders().map { it.path to it.syncType })
        // local walks the whole local tree and takes the first file with that name, so names in
        // the test tree are kept unique.
        assertEquals("A", local("a.txt")!!.readText())
        assertEquals("B", local("b.txt")!!.readText())

        // The icon is sampled 1000 ms after the sync ends and again 1000 ms later; getting the
        // same drawable instance both times shows that the finished bar no longer swaps it.
        val icon = screen.findViewById<ImageView>(R.id.offline_sync_snack_icon)
        // pass reads the clock once and waits until it has moved ms beyond that reading: with 1000
        // from 5000, it ends at 6000 or later.
        pass(1000)
        val done = icon.drawable
        pass(1000)
        assertTrue("the finished bar's icon keeps being swapped", icon.drawable === done)
    }

    @Test
    fun aSyncFromTheDrawerBringsServerChangesDownAndSendsTwoWayEditsUp() {
        val screen = myFiles()
        keepOffline(screen, twoWay = true)
        put(server, "Trip/Sub/b.txt", "B2")
        // The local copy is edited and dated a minute ahead, so it is newer than the server's and
        // goes up, while b.txt changes only on the server and comes down.
        local("a.txt")!!.apply { writeText("A edited"); setLastModified(System.currentTimeMillis() + 60_000) }

        screen.findViewById<View>(R.id.drawer_offline_sync).performClick()
        synced()
        assertEquals("A edited", server.file("alice", "Trip/a.txt").readText())
        assertEquals("B2", local("b.txt")!!.readText())
    }

    @Test
    fun aTwoWaySyncFollowsTheServerOnRemovalsAndConflictsAndSendsNewLocalFilesUp() {
        val screen = myFiles()
        keepOffline(screen, twoWay = true)
        // Here a.txt changed on both sides, and the server's text is expected to win even though
        // the local file is dated later. b.txt is removed on the server and must vanish locally,
        // while new.txt exists only on the device.
        server.file("alice", "Trip/Sub/b.txt").delete()
        put(server, "Trip/a.txt", "A from the server")
        local("a.txt")!!.apply { writeText("A here"); setLastModified(System.currentTimeMillis() + 60_000) }
        File(local("a.txt")!!.parentFile, "new.txt").writeText("N")

        screen.findViewById<View>(R.id.drawer_offline_sync).performClick()
        synced()
        assertEquals(null, local("b.txt"))
        assertEquals("A from the server", local("a.txt")!!.readText())
        assertEquals("N", server.file("alice", "Trip/new.txt").readText())
        // The records follow the result: b.txt's entry is dropped and new.txt's is added.
        assertEquals(setOf("/alice/Trip/a.txt", "/alice/Trip/new.txt"), recordPaths())
    }

    @Test
    fun aSyncSetToWifiOnlyWaitsOffWifiAndCanStartAgain() {
        val screen = myFiles()
        // The folder is one-way this time, and a.txt changes only on the server.
        keepOffline(screen, twoWay = false)
        put(server, "Trip/a.txt", "A2")
        onWifi(false)
        // The bar left by the first sync is hidden and must leave the view tree before the drawer
        // sync runs off Wi-Fi.
        screen.findViewById<View>(R.id.offline_sync_snack_status_hide).performClick()
        waitFor(what = "the sync bar to go") { screen.findViewById<View>(R.id.offline_sync_snack_status_hide) == null }

        screen.findViewById<View>(R.id.drawer_offline_sync).performClick()
        // Off Wi-Fi, the sync shows a notice and the local copy keeps its old text; back on Wi-Fi,
        // the same drawer item brings A2 down.
        waitFor(what = "the Wi-Fi notice") { app.getString(R.string.offline_files_wifi_fail) in snackbars(screen) }
        assertEquals("A", local("a.txt")!!.readText())
        onWifi(true)
        screen.findViewById<View>(R.id.drawer_offline_sync).performClick()
        synced()
        assertEquals("A2", local("a.txt")!!.readText())
    }

    @Test
    fun switchingOffDropsTheFolderAndItsRecords() {
        val screen = myFiles()
        keepOffline(screen, twoWay = false)
        // The id is read while the folder still exists, so its records can be looked up after the
        // folder's row is gone.
        val id = folders().single().id
        entryMenu(screen, "Trip").findViewById<Switch>(R.id.folder_menu_offline_switch).performClick()
        waitFor(what = "the folder dropped") { folders().isEmpty() }
        assertEquals(emptySet<String>(), query { db.offlineRecordDao().getByFolderIds(longArrayOf(id)).map { it.path }.toSet() })
        // The app's in-memory list must be emptied as well as the database.
        assertEquals(emptyList<OfflineFolder>(), AppState.getInstance().offlineFolders)
    }

    @Test
    fun theNextSessionLoadsTheFoldersAndTheOfflinePageShowsTheirCopies() {
        val screen = myFiles()
        keepOffline(screen, twoWay = true)
        // Emptying the in-memory list leaves the database as the only place the folders can be
        // loaded from.
        AppState.getInstance().offlineFolders = ArrayList()

        screen.findViewById<View>(R.id.drawer_offline).performClick()
        // The drawer's offline entry starts a new ServerActivity, and its intent is built into a
        // running activity here.
        val offline = Robolectric.buildActivity(ServerActivity::class.java, nextStarted(screen, ServerActivity::class.java)).setup().get()
        // The path counts as synced only once the new screen has loaded the folders from the
        // database.
        waitFor(what = "the offline folders loaded") { OfflineSyncUtils.isSyncedPath("/alice/Trip") }
        val host = Uri.parse(server.url).authority

        // The offline page starts from a row labelled with the server's host and the user name,
        // then walks down to Trip.
        waitRow(offline, "$host (alice)").performClick()
        waitRow(offline, "My Files").performClick()
        waitRow(offline, "Trip").performClick()
        waitRow(offline, "a.txt")
        assertTrue(offline.findViewById<View>(R.id.folder_actions_fab).isShown)
        waitRow(offline, "a.txt").performClick()
        waitFor(what = "the copy in the note editor") { offline.findViewById<EditText>(R.id.write_note_text)?.text?.toString() == "A" }
        // Going back from the editor returns to Trip's listing.
        offline.onBackPressed()
        waitRow(offline, "a.txt")

        // in the grid, a folder left before its copies are read: the folder above shows
        val reads = PausedExecutorService().also { ShadowPausedAsyncTask.overrideExecutor(it) }
        // Switching to the grid starts a read that the paused executor holds, so the grid can be
        // left before that read runs.
        offline.findViewById<View>(R.id.utilityBarViewType).performClick()
        waitFor(what = "the grid reading the folder") { reads.hasQueuedTasks() }
        val grid = offline.supportFragmentManager.findFragmentById(R.id.right_fragment_container)!!
        offline.onBackPressed()
        waitFor(what = "the grid left") { !grid.isAdded }
        // The held reads run only after the grid is detached, and the page must still end up
        // showing Trip in the parent folder.
        reads.runAll()
        waitRow(offline, "Trip")
    }

    @Test
    fun aRemoteWipeRemovesEveryOfflineFolder() {
        val screen = myFiles()
        keepOffline(screen, twoWay = false)
        // A file is written for the user under the server's rmc folder, and onRmcTick makes the
        // screen check it now.
        File(server.data, "rmc/alice.txt").apply { parentFile!!.mkdirs(); writeText("10001\n") }

        screen.onRmcTick()
        waitFor(what = "the offline folders removed") { folders().isEmpty() }
    }

    @Test
    fun theSharedRootKeptOfflineIsRecordedUnderItsLabel() {
        val screen = signIn(server.url).get()
        waitRow(screen, "Shared with me").performClick()
        // The shared root's stack entry is /SHARED, and the toolbar's folder menu then acts on it.
        waitFor(what = "Shared with me open") { screen.currentStack.peek() == "/SHARED" }
        screen.findViewById<View>(R.id.toolbar_folder_actions).performClick()
        ShadowDialog.getLatestDialog().findViewById<Switch>(R.id.folder_menu_offline_switch).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.sync_type_dialog_one_way_button).performClick()
        dialog.findViewById<View>(R.id.dialog_positive_action).performClick()
        // The shared root is recorded under its display label, not under a user path.
        waitFor(what = "the folder recorded") { folders().map { it.userFriendlyPath } == listOf("Shared With Me/") }
    }
}
