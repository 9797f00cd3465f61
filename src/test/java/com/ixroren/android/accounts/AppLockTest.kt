/*
 * Exercises the PIN lock end to end. PINs are chosen through settings, and the lock screen is
 * EnterPinActivity. Activities are driven through their lifecycle with Robolectric controllers to
 * check when the app asks for the PIN again. Support helpers type digits, read the pin screen's
 * message line and build the started pin screen. The lock flag is also read straight from a shared
 * preferences file.
 */
package com.ixroren.android.accounts

import android.Manifest
import android.hardware.fingerprint.FingerprintManager
import android.provider.DocumentsContract
import android.widget.Switch
import android.widget.TextView
import com.ixroren.android.R
import com.ixroren.android.activity.EnterPinActivity
import com.ixroren.android.activity.PhotoViewerActivity
import com.ixroren.android.fragment.StartFragment
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.askedForPin
import com.ixroren.android.support.choosePin
import com.ixroren.android.support.launchApp
import com.ixroren.android.support.nextStarted
import com.ixroren.android.support.openedElsewhere
import com.ixroren.android.support.openSettings
import com.ixroren.android.support.pinMessage
import com.ixroren.android.support.pinScreen
import com.ixroren.android.support.settingsFromDrawer
import com.ixroren.android.support.signInFromLauncher
import com.ixroren.android.support.tapFile
import com.ixroren.android.support.typePin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @get:Rule val server = TestServer()

    /**
     * A fresh application from Robolectric for each test, used for strings, preferences and system
     * services.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pinChosenInSettingsGuardsTheAppUntilTheRightPinIsTyped() {
        val settings = openSettings(launchApp().get(), server.url)
        choosePin(settings, "2468")
        assertTrue(settings.findViewById<Switch>(R.id.settings_pin_lock).isChecked)

        // A second launch of the launcher activity. With a PIN set, pinScreen must find the PIN
        // activity this launch started.
        val main = launchApp()
        val pin = pinScreen(main.get())
        assertEquals(app.getString(R.string.pin_screen_enter_title), pin.findViewById<TextView>(R.id.enter_pin_title).text)
        typePin(pin, "1357")
        assertEquals(app.getString(R.string.pin_screen_wrong), pinMessage(pin))
        // Back must not close the lock screen, otherwise the app would be reachable without the
        // PIN.
        pin.onBackPressed()
        assertFalse("Back gets past the lock", pin.isFinishing)
        typePin(pin, "2468")
        assertTrue(pin.isFinishing)

        // Back on the launcher screen, the PIN screen counts as part of the app: no second prompt, the start screen.
        main.pause().resume()
        assertFalse(askedForPin(main.get()))
        assertTrue(main.get().supportFragmentManager.findFragmentById(R.id.fragment_container) is StartFragment)
    }

    @Test
    fun choosingAPinNeedsFourDigitsTypedTwiceAlike() {
        val settings = openSettings(launchApp().get(), server.url)
        // The switch click starts EnterPinActivity. The test builds that activity itself from the
        // recorded intent, since Robolectric only records started activities.
        settings.findViewById<Switch>(R.id.settings_pin_lock).performClick()
        val intent = nextStarted(settings, EnterPinActivity::class.java)
        val pin = Robolectric.buildActivity(EnterPinActivity::class.java, intent).setup().get()
        // Two digits are expected to be refused as too short. After that, 1234 and 4321 are taken
        // as a first entry and a differing confirmation.
        typePin(pin, "12")
        assertEquals(app.getString(R.string.pin_screen_too_short), pinMessage(pin))
        typePin(pin, "1234")
        typePin(pin, "4321")
        assertEquals(app.getString(R.string.pin_screen_mismatch), pinMessage(pin))
        assertFalse(pin.isFinishing)
        pin.onBackPressed()
        // Robolectric delivers no result by itself, so the pin screen's result code after back is
        // handed to settings by hand.
        shadowOf(settings).receiveResult(intent, shadowOf(pin).resultCode, null)
        assertFalse("lock on without a PIN", settings.findViewById<Switch>(R.id.settings_pin_lock).isChecked)
        // IS_LOCKED in the lock preferences file must stay false when the chooser was left without
        // a PIN.
        assertFalse(app.getSharedPreferences("WEfewetg", 0).getBoolean("IS_LOCKED", false))
    }

    @Test
    fun fileScreenAsksForThePinWhenTheUserComesBackToIt() {
        val (_, screen) = signInFromLauncher(server.url)
        val settings = settingsFromDrawer(screen.get())
        choosePin(settings, "2468")
        settings.finish()

        // Stop and restart bring the file screen back to the front as after leaving the app, which
        // must ask for the PIN.
        screen.pause().stop().restart().start().resume()
        val pin = pinScreen(screen.get())
        // The file screen is paused while the PIN screen covers it; resuming after the right PIN
        // must not ask again.
        screen.pause()
        typePin(pin, "2468")
        assertTrue(pin.isFinishing)
        screen.resume()
        assertFalse("asked twice", askedForPin(screen.get()))
    }

    @Test
    fun photoViewerAsksForThePinWhenTheUserComesBackToIt() {
        val png = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }
        server.file("alice", "beach.png").apply { parentFile!!.mkdirs(); writeBytes(png.toByteArray()) }
        openedElsewhere(server.url, "/alice/beach.png")
        val (_, screen) = signInFromLauncher(server.url)
        choosePin(settingsFromDrawer(screen.get()), "2468")

        tapFile(screen.get(), "beach.png")
        val intent = nextStarted(screen.get(), PhotoViewerActivity::class.java)
        // The file screen is paused as the viewer covers it, and the viewer is built from the
        // recorded intent.
        screen.pause()
        val viewer = Robolectric.buildActivity(PhotoViewerActivity::class.java, intent).setup()
        // Opening the viewer from inside the app must not count as coming back to it.
        assertFalse("asked on opening a photo", askedForPin(viewer.get()))

        viewer.pause().stop().restart().start().resume()
        val pin = pinScreen(viewer.get())
        viewer.pause()
        typePin(pin, "2468")
        assertTrue(pin.isFinishing)
        viewer.resume()
        assertFalse("asked twice", askedForPin(viewer.get()))
    }

    @Test
    fun fingerprintUnlocksThePinScreen() {
        // The permission is granted and the shadow sensor reports hardware with one enrolled
        // finger, so the PIN screen can offer fingerprint unlock.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        choosePin(openSettings(launchApp().get(), server.url), "2468")

        val screen = Robolectric.buildActivity(EnterPinActivity::class.java, nextStarted(launchApp().get(), EnterPinActivity::class.java)).setup()
        val pin = screen.get()
        assertEquals(app.getString(R.string.pin_screen_fingerprint_hint), pinMessage(pin))
        sensor.authenticationFails()
        assertEquals(app.getString(R.string.pin_screen_fingerprint_failed), pinMessage(pin))
        assertFalse(pin.isFinishing)
        // Away from the screen the sensor no longer listens; back in front, it listens again.
        screen.pause()
        // The shadow sensor throws this when nothing is listening for a scan.
        assertThrows(IllegalStateException::class.java) { sensor.authenticationSucceeds() }
        screen.resume()
        sensor.authenticationSucceeds()
        assertTrue(pin.isFinishing)
    }

    @Test
    fun pickersSeeNoAccountWhileLockedUnlessSettingsAllowIt() {
        val settings = settingsFromDrawer(signInFromLauncher(server.url).second.get())
        choosePin(settings, "2468")
        // Roots URI of the app's documents provider. The row count is how many roots it offers to
        // document pickers.
        val roots = DocumentsContract.buildRootsUri("${app.packageName}.documents")
        // Queries the provider in process on each call, so the count follows the current settings.
        fun rootCount() = app.contentResolver.acquireContentProviderClient(roots)!!.localContentProvider!!.query(roots, null, null as android.os.Bundle?, null)!!.use { it.count }
        assertEquals("integration is allowed by default", 1, rootCount())

        // With integration turned off, the locked app offers no roots. Turning the lock off then
        // brings the root back even with integration still off.
        settings.findViewById<Switch>(R.id.settings_integration).performClick()
        assertEquals(0, rootCount())
        settings.findViewById<Switch>(R.id.settings_pin_lock).performClick()
        assertEquals("unlocked", 1, rootCount())
    }
}
