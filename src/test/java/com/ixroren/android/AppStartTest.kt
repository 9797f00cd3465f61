/*
 * Checks a cold start with no saved account. The manifest's application class must be
 * FileCloudApplication, and the launcher intent must resolve to MainActivity. After launchApp,
 * that activity's fragment container must hold a StartFragment whose view shows the start title.
 */
package com.ixroren.android

import com.ixroren.android.activity.MainActivity
import com.ixroren.android.fragment.StartFragment
import com.ixroren.android.support.launchApp
import com.ixroren.android.support.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherShowsTheStartScreenWhenNoAccountIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is FileCloudApplication)
        // The !! fails the test with a NullPointerException if the package declares no launcher
        // activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = launchApp().get()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue("start screen shown, was $fragment", fragment is StartFragment)
        assertTrue(texts(fragment!!.requireView()).contains(app.getString(R.string.start_screen_title)))
    }
}
