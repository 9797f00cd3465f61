package com.ixroren.android.accounts

import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val server = TestServer()

    @Test
    fun signInWithUserAndPasswordOpensTheFileScreen() {
        val screen = signIn(server.url).get()
        assertTrue(screen is ServerActivity)
    }
}
