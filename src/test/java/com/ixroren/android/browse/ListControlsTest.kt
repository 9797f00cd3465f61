/*
 * Drives the folder list's utility bar and selection mode through Robolectric against a TestServer
 * rule. The shared AppState is reset before every test, so no sort, filter, view mode or selection
 * carries over from one test to the next. workFolder builds one subfolder and three files whose
 * names, sizes and modified times each give a different order. The tests click bar controls and
 * read the rows back, checking both what is shown and what is saved to shared preferences or held
 * in AppState.
 */
package com.ixroren.android.browse

import com.ixroren.android.support.asAlice
import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.ixroren.android.ActionMode
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.fragment.FolderListFragment
import com.ixroren.android.fragment.FolderGridFragment
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.put
import com.ixroren.android.support.signIn
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ListControlsTest {
    @get:Rule val server = TestServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun freshState() = AppState.getInstance().reset()

    /** Signs in and opens My Files/Work: the folder Zeta and apple (30 B, oldest), banana (10 B, newest), cherry (20 B). */
    private fun workFolder(): ServerActivity {
        // One timestamp is taken once, so the offsets keep a fixed order: apple at now minus 200 s
        // is oldest, cherry at minus 100 s is next and banana at now is newest. By size the order
        // is banana 10 B, cherry 20 B, apple 30 B, and by name it is apple, banana, cherry, so no
        // two keys give the same order.
        val now = System.currentTimeMillis()
        server.file("alice", "Work/Zeta").mkdirs()
        put(server, "Work/apple.txt", "a".repeat(30)).setLastModified(now - 200_000)
        put(server, "Work/banana.txt", "b".repeat(10)).setLastModified(now)
        put(server, "Work/cherry.txt", "c".repeat(20)).setLastModified(now - 100_000)
        val screen = signIn(server.url).get()
        row(screen, "My Files").performClick()
        row(screen, "Work").performClick()
        return screen.listed("Zeta", "apple.txt", "banana.txt", "cherry.txt")
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads a string the app saved in that preferences file, opened in private mode (0), or null
     * when the key was never written.
     */
    private fun saved(key: String) = app.getSharedPreferences("Wexfgearq", 0).getString(key, null)

    private fun gridNames(screen: Activity): List<String> {
        val list = list(screen) ?: return emptyList()
        // Only the children the grid holds at the moment are read; a child without the title view
        // is skipped by mapNotNull, and no grid at all gives an empty list.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.file_grid_title)?.text?.toString() }
    }

    @Test
    fun sortByNameSizeDateInEitherOrderFilterAndSwitchToGridAndBack() {
        val screen = workFolder()

        // Each click on the sort type moves from name to size to date and back to name. Size
        // ascending gives banana, cherry, apple, while the folder Zeta stays first under every key
        // and order.
        screen.click(R.id.utilityBarSortType)
        screen.listed("Zeta", "banana.txt", "cherry.txt", "apple.txt")
        assertEquals(app.getString(R.string.sort_size), screen.text(R.id.utilityBarSortType))
        screen.click(R.id.utilityBarSortType)
        screen.listed("Zeta", "apple.txt", "cherry.txt", "banana.txt")
        assertEquals(app.getString(R.string.sort_date), screen.text(R.id.utilityBarSortType))
        // Reversing the date order puts the newest, banana, first; the next type click then sorts
        // by name descending (cherry, banana, apple) with Zeta still on top.
        screen.click(R.id.utilityBarSortOrder)
        screen.listed("Zeta", "banana.txt", "cherry.txt", "apple.txt")
        screen.click(R.id.utilityBarSortType)
        screen.listed("Zeta", "cherry.txt", "banana.txt", "apple.txt")
        // The last key and order chosen are kept in preferences, not only on screen.
        assertEquals(listOf("SORT_ALPHA", "DESCENDING"), listOf(saved("DEFAULT_SORT_TYPE_KEY"), saved("DEFAULT_SORT_ORDER_KEY")))

        // the filter keeps the names holding its text, case aside; one that matches nothing shows the empty state
        screen.findViewById<EditText>(R.id.utilityBarFilter).setText("AN")
        // Of the four names only banana.txt holds "an"; apple, cherry and Zeta do not.
        screen.listed("banana.txt")
        screen.findViewById<EditText>(R.id.utilityBarFilter).setText("kiwi")
        row(screen, app.getString(R.string.label_empty_folder))

        // grid and back, in the same order
        screen.click(R.id.utilityBarViewType)
        // The grid fills asynchronously, so it is polled, and the failure message shows what it
        // held at the last check. It must list all four entries in the name-descending order
        // chosen earlier, although the test left kiwi in the filter.
        waitFor(what = "the grid, was ${gridNames(screen)}") {
            page(screen) is FolderGridFragment && gridNames(screen) == listOf("Zeta", "cherry.txt", "banana.txt", "apple.txt")
        }
        assertEquals("GRID_VIEW", saved("VIEW_MODE_KEY"))
        screen.click(R.id.utilityBarViewType)
        waitFor(what = "the list again") { page(screen) is FolderListFragment && names(screen).size == 4 }
        assertEquals("LIST_VIEW", saved("VIEW_MODE_KEY"))
    }

    @Test
    fun longPressStartsSelectionRowsToggleSelectAllAndCloseEnds() {
        val screen = workFolder()
        val selected = { screen.text(R.id.toolbar_edit_title) }

        row(screen, "apple.txt").performLongClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.toolbar_edit_layout).visibility)
        // A long press enters selection mode without selecting the pressed row: the title shows
        // the none text.
        assertEquals(app.getString(R.string.server_edit_none), selected())
        row(screen, "apple.txt").performClick()
        row(screen, "banana.txt").performClick()
        // apple then banana make two; the plural resource gets 2 both as the quantity and as the
        // format argument.
        assertEquals(app.resources.getQuantityString(R.plurals.server_edit_title, 2, 2), selected())
        row(screen, "apple.txt").performClick()
        // The third click toggles apple off and leaves banana. AppState.fileEntries holds the
        // selected entries, each keyed by "path" with the full server path under the user's
        // folder.
        assertEquals(listOf("/alice/Work/banana.txt"), AppState.getInstance().fileEntries.map { it["path"] })
        assertTrue(row(screen, "banana.txt").findViewById<CheckBox>(R.id.file_cell_checkbox).isChecked)

        // the edit toolbar's close ends the selection
        screen.click(R.id.toolbar_edit_close)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.toolbar_edit_layout).visibility)
        assertEquals(ActionMode.NORMAL, AppState.getInstance().actionMode)
        assertEquals(View.GONE, row(screen, "banana.txt").findViewById<View>(R.id.file_cell_checkbox).visibility)

        // the bar's checkbox selects every row shown; unticking it clears the selection
        screen.findViewById<EditText>(R.id.utilityBarFilter).setText("an")
        // With the filter "an" only banana.txt is shown, so ticking the bar's checkbox selects one
        // entry, not four.
        screen.findViewById<CheckBox>(R.id.utilityBarCheckbox).isChecked = true
        assertEquals(app.resources.getQuantityString(R.plurals.server_edit_title, 1, 1), selected())
        assertEquals(listOf("/alice/Work/banana.txt"), AppState.getInstance().fileEntries.map { it["path"] })
        screen.findViewById<CheckBox>(R.id.utilityBarCheckbox).isChecked = false
        assertEquals(ActionMode.NORMAL, AppState.getInstance().actionMode)
        assertTrue(AppState.getInstance().fileEntries.isEmpty())
    }

    @Test
    fun selectionIsOnlyForFolderPagesAndLongPressInGridGoesToTheList() {
        // Puts r.txt in alice's root and downloads it once as alice before the app opens; the
        // recent-list check below relies on this.
        asAlice(server.also { put(it, "r.txt") }, "core/downloadfile?filepath=/alice/r.txt")
        val screen = workFolder()
        // in a folder's grid a long press switches to the list, in selection mode
        screen.click(R.id.utilityBarViewType)
        waitFor(what = "the grid") { gridNames(screen).size == 4 }
        row(screen, "apple.txt").performLongClick()
        waitFor(what = "the list in selection mode") { page(screen) is FolderListFragment && names(screen).size == 4 }
        // The checkbox shown on the row proves the list opened in selection mode, not only that
        // the view changed back.
        assertEquals(View.VISIBLE, row(screen, "apple.txt").findViewById<View>(R.id.file_cell_checkbox).visibility)
        screen.click(R.id.toolbar_edit_close)

        // on the dashboard and the recent list a long press does nothing
        screen.click(R.id.toolbar_breadcrumbs_dashboard)
        // No check follows at once; the checks after the recent list cover both long presses,
        // because neither may leave selection mode on.
        row(screen, "r.txt").performLongClick()
        screen.click(R.id.drawer_recent)
        screen.listed("r.txt")
        row(screen, "r.txt").performLongClick()
        assertEquals(ActionMode.NORMAL, AppState.getInstance().actionMode)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.toolbar_edit_layout).visibility)
    }
}
