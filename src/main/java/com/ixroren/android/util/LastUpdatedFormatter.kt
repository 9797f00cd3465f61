/*
 * Turns epoch-second timestamps into text using the device's default time zone and locale. It
 * produces a weekday-and-date label, a relative "last updated" phrase drawn from plural string
 * resources, and a calendar-day comparison. Each method multiplies seconds by 1000 to get the
 * milliseconds Calendar expects.
 */
package com.ixroren.android.util

import android.content.Context
import com.ixroren.android.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class LastUpdatedFormatter {
    // Unix timestamps are seconds since jan 1 1970
    // Android timestamps are milliseconds since jan 1 1970
    companion object RelativeTimeHelper {

        fun formatDayDate(epochSeconds: Long): String {
            val calendar = Calendar.getInstance(TimeZone.getDefault()).apply {
                timeInMillis = epochSeconds * 1000
            }
            // Full weekday name, full month name and two-digit day of month, with no year.
            val format = SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault())
            return format.format(calendar.time)
        }

        @JvmStatic
        fun formatLastUpdated(context: Context, epochSeconds: Long): String {
            val calendar = Calendar.getInstance(TimeZone.getDefault())
            val systemSeconds = calendar.timeInMillis / 1000
            val delta = systemSeconds - epochSeconds
            // num seconds in min: 60
            return if (delta < 60) {
                context.getString(R.string.last_updated_now)
            }
            // num seconds in hour: 60 * 60 = 3600
            else if (delta < 3600) {
                // Integer division truncates, so a delta of 150 seconds gives 2 minutes; the same
                // count picks the plural form and fills the placeholder.
                context.resources.getQuantityString(R.plurals.last_updated_minute, (delta / 60).toInt(), delta / 60)
            }
            // num seconds in day: 60 * 60 * 24 = 86400
            else if (delta < 86400) {
                context.resources.getQuantityString(R.plurals.last_updated_hour, (delta / 3600).toInt(), delta / 3600)
            }
            // num seconds in month: 60 * 60 * 24 * 30.4375 = 2629800
            else if (delta < 2629800) {
                context.resources.getQuantityString(R.plurals.last_updated_day, (delta / 86400).toInt(), delta / 86400)
            }
            // num seconds in year: 60 * 60 * 24 * 365.25 = 31557600
            else if (delta < 31557600) {
                // Months are counted in 30.4375-day units, so a delta of 5259600 seconds reads as
                // 2 months.
                context.resources.getQuantityString(R.plurals.last_updated_month, (delta / 2629800).toInt(), delta / 2629800)
            }
            else {
                context.resources.getQuantityString(R.plurals.last_updated_year, (delta / 31557600).toInt(), delta / 31557600)
            }
        }

        // epoch timestamps are in seconds
        fun isDifferentDay(timeA: Long, timeB: Long): Boolean {
            val timeACal = Calendar.getInstance(TimeZone.getDefault())
            timeACal.timeInMillis = timeA * 1000
            val timeAYear = timeACal.get(Calendar.YEAR)
            val timeADayOfYear = timeACal.get(Calendar.DAY_OF_YEAR)

            val timeBCal = Calendar.getInstance(TimeZone.getDefault())
            timeBCal.timeInMillis = timeB * 1000
            val timeBYear = timeBCal.get(Calendar.YEAR)
            val timeBDayOfYear = timeBCal.get(Calendar.DAY_OF_YEAR)

            // Returns true only when timeA falls on an earlier calendar day than timeB; equal days
            // or a later timeA give false. Comparing the year first handles the day-of-year
            // restart, so day 365 of one year counts as earlier than day 1 of the next.
            return (timeAYear < timeBYear) || (timeAYear == timeBYear && timeADayOfYear < timeBDayOfYear)
        }
    }
}
