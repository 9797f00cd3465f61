/*
 * Checks that the settings screen, opened before any account is signed in, writes the values the
 * app's own readers return. It flips offline auto sync and Wi-Fi-only media sync, asserting the
 * reader before and after each click. It then walks the downloads-folder picker to choose the
 * first storage, and finally resets that choice. The saved folder is read straight from the named
 * shared preferences file as well as from the row's text, so both what is stored and what is shown
 * are checked.
 */
package com.ixroren.android.accounts

import android.app.AlertDialog
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.ixroren.android.R
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.launchApp
import com.ixroren.android.support.openSettings
import com.ixroren.android.util.FileCloudUtils
import com.ixroren.android.util.OfflineSyncUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val server = TestServer()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth-first search for the first ListView at or under view. A ListView matches before its
     * own children are looked at. Null comes back when none exists, which the caller turns into a
     * failure with !!.
     */
    private fun listIn(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { listIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun settingsBeforeAnySignInWriteWhatTheAppReads() {
        val settings = openSettings(launchApp().get(), server.url)
        fun text(id: Int) = settings.findViewById<TextView>(id).text.toString()

        // A fresh app starts with auto sync off and Wi-Fi-only media sync on, so each click is
        // checked as a real flip away from the default.
        assertFalse(OfflineSyncUtils.isAutoSyncEnabled(app))
        settings.findViewById<View>(R.id.settings_offline_auto_sync).performClick()
        assertTrue(OfflineSyncUtils.isAutoSyncEnabled(app))
        assertTrue(FileCloudUtils.isMediaSyncWifiOnly(app))
        settings.findViewById<View>(R.id.settings_media_sync_wifi_only).performClick()
        assertFalse(FileCloudUtils.isMediaSyncWifiOnly(app))

        // The downloads folder: the picker's storage overview, then its folder browser's select button.
        settings.findViewById<View>(R.id.settings_downloads_folder_row).performClick()
        // The picker's storage overview keeps its list somewhere inside the dialog's decor view,
        // hence the tree search rather than a known id.
        val storages = listIn(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)!!
        // performItemClick needs a row view, so adapter.getView builds the row for position 0
        // without it having to be on screen.
        storages.performItemClick(storages.adapter.getView(0, null, storages), 0, 0)
        // The folder browser is a newer dialog than the storage overview, so the latest dialog is
        // now the browser and its positive button selects the folder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Running the queued main-looper work lets the selection be saved and the row's text be
        // updated before the asserts read them.
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the browser without going deeper selects the root of the first storage,
        // expected here to be the external storage directory.
        val folder = Environment.getExternalStorageDirectory().absolutePath
        // Mode 0 is Context.MODE_PRIVATE, and this is the same file the sign-in tests read the
        // saved account from.
        val prefs = app.getSharedPreferences("Wexfgearq", 0)
        assertEquals(folder, prefs.getString("GLOBAL_DOWNLOADS_FOLDER", null))
        assertEquals(folder, text(R.id.settings_downloads_folder))

        settings.findViewById<View>(R.id.settings_downloads_folder_reset).performClick()
        // After a reset the key is removed rather than left with some value, and the row falls
        // back to the ask-every-time label.
        assertNull(prefs.getString("GLOBAL_DOWNLOADS_FOLDER", null))
        assertEquals(app.getString(R.string.settings_screen_ask_every_time), text(R.id.settings_downloads_folder))
    }
}
