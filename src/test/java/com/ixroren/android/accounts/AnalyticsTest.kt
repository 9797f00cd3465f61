/*
 * Signs alice in against the TestServer, opens Recent from the drawer and taps a file. It then
 * reads the events the FirebaseAnalytics instance recorded and checks three things: the login
 * method, the relative order of three events, and the type of the viewed file.
 */
package com.ixroren.android.accounts

import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixroren.android.R
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.openedElsewhere
import com.ixroren.android.support.signIn
import com.ixroren.android.support.tapFile
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @get:Rule val server = TestServer()

    @Test
    fun signInAndWhatTheUserDoesAreLogged() {
        server.file("alice", "report.txt").apply { parentFile!!.mkdirs(); writeText("Q3") }
        openedElsewhere(server.url, "/alice/report.txt")
        val screen = signIn(server.url).get()
        screen.findViewById<View>(R.id.drawer_recent).performClick()
        tapFile(screen, "report.txt")

        val events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).loggedEvents
        val names = events.map { it.first }
        // single fails if the login event was recorded zero times or more than once; its Bundle
        // must also be non-null.
        val login = events.single { it.first == FirebaseAnalytics.Event.LOGIN }.second!!
        assertEquals("password", login.getString("login_method"))
        // All other events are filtered out, so only the relative order of these three counts.
        // Extra events between them pass, but a missing or repeated one fails with the full name
        // list as the message.
        assertEquals(names.toString(), listOf("login", "show_recent", "view_file"), names.filter { it in setOf("login", "show_recent", "view_file") })
        assertEquals("txt", events.last { it.first == "view_file" }.second!!.getString("file_type"))
    }
}
