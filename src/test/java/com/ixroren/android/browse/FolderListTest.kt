/*
 * Tests moving through folders on the file screen: opening rows, going back by crumb, by the back
 * key and by the dashboard crumb, refreshing, thumbnails, and the empty and failed states with
 * retry. Files are written straight into the account's storage on the test server, through put or
 * server.file, so listings can change between steps without the app. Each step waits for the
 * listing with listed or row before the next click.
 */
package com.ixroren.android.browse

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.fragment.DashboardFragment
import com.ixroren.android.fragment.FolderListFragment
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.put
import com.ixroren.android.support.signIn
import com.ixroren.android.support.waitFor
import com.ixroren.android.util.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FolderListTest {
    @get:Rule val server = TestServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun freshState() = AppState.getInstance().reset()

    @Test
    fun foldersOpenAndGoBackByCrumbAndBackKeyAndRefresh() {
        put(server, "Docs/Inner/deep.txt")
        put(server, "Docs/a.txt")
        // A real 40 by 30 PNG, so the server has a picture to make a thumbnail from.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", server.file("alice", "photo.png"))
        val screen = signIn(server.url).get()

        row(screen, "My Files").performClick()
        screen.listed("Docs", "photo.png")
        assertEquals("My Files", title(screen))
        // the picture's row shows its thumbnail from the server
        val icon = row(screen, "photo.png").findViewById<ImageView>(R.id.file_cell_icon)
        // The icon only holds a bitmap once the thumbnail has loaded.
        waitFor(what = "the thumbnail") { icon.drawable is BitmapDrawable }

        row(screen, "Docs").performClick()
        screen.listed("Inner", "a.txt")
        row(screen, "Inner").performClick()
        screen.listed("deep.txt")
        assertEquals("Inner", title(screen))
        // The crumbs after the dashboard crumb are the current folder's parents; the current
        // folder's name appears as the title instead.
        assertEquals(listOf("My Files", "Docs"), crumbs(screen).map { it.text.toString() })

        // the "My Files" crumb goes back up two levels; the back key one level, then to the dashboard
        crumbs(screen)[0].performClick()
        screen.listed("Docs", "photo.png")
        row(screen, "Docs").performClick()
        screen.listed("Inner", "a.txt")
        screen.onBackPressed()
        screen.listed("Docs", "photo.png")
        put(server, "new.txt")
        // new.txt only appears after the refresh reloads the folder.
        pullToRefresh(screen)
        screen.listed("Docs", "new.txt", "photo.png")
        screen.onBackPressed()
        // Six rows: the dashboard with its recent and starred sections empty.
        waitFor(what = "the dashboard") { page(screen) is DashboardFragment && rows(screen).size == 6 }

        // from a folder, the toolbar's dashboard crumb goes to the top, whose folder menu is the top's own
        row(screen, "My Files").performClick()
        row(screen, "Docs").performClick()
        screen.listed("Inner", "a.txt")
        screen.findViewById<View>(R.id.toolbar_breadcrumbs_dashboard).performClick()
        waitFor(what = "the dashboard") { page(screen) is DashboardFragment && rows(screen).size == 6 }
        screen.findViewById<View>(R.id.toolbar_folder_actions).performClick()
        val menu = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.folder_menu_title)
        // The menu is titled with the display name of the empty path, the top level's own name,
        // not the folder that was just left.
        assertEquals(FileUtils.getDisplayName(""), menu.text.toString())
    }

    @Test
    fun emptyFolderAndFailedLoadEachShowTheirOwnStateAndRetryReloads() {
        server.file("alice", "Empty").mkdirs()
        // Gone is deleted after it has been listed, so opening it makes that folder's own load
        // fail.
        val gone = server.file("alice", "Gone").apply { mkdirs() }
        val screen = signIn(server.url).get()
        row(screen, "My Files").performClick()
        screen.listed("Empty", "Gone")

        row(screen, "Empty").performClick()
        row(screen, app.getString(R.string.label_empty_folder))
        // The empty-folder message is the only row.
        assertEquals(1, rows(screen).size)

        screen.onBackPressed()
        screen.listed("Empty", "Gone")
        gone.delete()
        row(screen, "Gone").performClick()
        val failed = row(screen, app.getString(R.string.failed_contacting_server))
        // The error is a single row inside the folder page, not a separate screen.
        assertEquals(1, rows(screen).size)
        assertTrue(page(screen) is FolderListFragment)

        // the error row's button loads the folder again
        put(server, "Gone/back.txt")
        failed.findViewById<View>(R.id.action_button).performClick()
        screen.listed("back.txt")
    }
}
