/*
 * Checks that the app renews its session only after the network was lost and came back, and that
 * it stops reacting once the main activity is destroyed. network fakes a connectivity change
 * through the shadow ConnectivityManager and a CONNECTIVITY_ACTION broadcast. session reads the
 * cookies the app holds, and settledSession gives pending sign-ins time before a comparison.
 */
package com.ixroren.android.accounts

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.ixroren.android.CookieHolder
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.signInFromLauncher
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** After sign-in the app watches the network: when it comes back after a loss, the session is renewed. */
@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {
    @get:Rule val server = TestServer()

    private val app = RuntimeEnvironment.getApplication()

    /** The session cookie the app holds. */
    private fun session() = CookieHolder.getInstance().cookieManager.cookieStore.cookies.joinToString { "${it.name}=${it.value}" }

    /** The device's network goes ([up] false) or comes back, and Android tells the app. */
    private fun network(up: Boolean) {
        // A connected wifi NetworkInfo stands for the network being up; a null active network
        // means none.
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (up) info else null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Idling the main looper delivers the broadcast to registered receivers before the helper
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Gives a sign-in the app might have started time to reach the server, then the session held. */
    private fun settledSession(): String {
        // A fixed 1.5 second window, idling the main looper every 20 ms. An unexpected sign-in has
        // nothing else awaiting it, so the comparison waits this long.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return session()
    }

    @Test
    fun sessionIsRenewedWhenTheNetworkComesBack() {
        signInFromLauncher(server.url)
        val first = session()
        network(up = false)
        assertEquals("signed in again with no network", first, settledSession())
        network(up = true)
        // A renewal shows as a non-empty cookie string that differs from the first one.
        waitFor(what = "a new session") { session().isNotEmpty() && session() != first }
    }

    @Test
    fun noNewSessionWhileTheNetworkStaysNorOnceTheAppIsClosed() {
        val (main, _) = signInFromLauncher(server.url)
        val first = session()
        network(up = true)
        assertEquals("a change without a loss renews the session", first, settledSession())

        main.destroy()
        network(up = false)
        network(up = true)
        assertEquals("the closed app still watches the network", first, settledSession())
    }
}
