/*
 * Checks under Robolectric, with the app's English strings, that
 * LastUpdatedFormatter.formatLastUpdated turns a past time in epoch seconds into a relative
 * phrase, from "Just now" through minutes and days to months and years.
 */
package com.ixroren.android.util

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LastUpdatedFormatterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the clock is read again, in whole seconds, at each assertion.
     */
    private val now get() = System.currentTimeMillis() / 1000

    @Test
    fun relativeTimeReadsTheLinkedPlurals() {
        assertEquals("Just now", LastUpdatedFormatter.formatLastUpdated(context, now - 10))
        assertEquals("1 minute ago", LastUpdatedFormatter.formatLastUpdated(context, now - 60))
        // 3599 s is 59 min 59 s, so the expected text requires whole minutes rounded down.
        assertEquals("59 minutes ago", LastUpdatedFormatter.formatLastUpdated(context, now - 3599))
        assertEquals("30 days ago", LastUpdatedFormatter.formatLastUpdated(context, now - 2592000))
        // 2592000 s is exactly 30 days and still reads in days; 2678400 s, 31 days, must read as
        // one month.
        assertEquals("1 month ago", LastUpdatedFormatter.formatLastUpdated(context, now - 2678400))
        assertEquals("2 years ago", LastUpdatedFormatter.formatLastUpdated(context, now - 2 * 31557600))
    }
}
