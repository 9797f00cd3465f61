/*
 * Static helpers that send events through the analytics instance held by AppState: a bare named
 * event, a login event tagged with its method, and a view_file event tagged with the file type.
 * When that instance is null, each call logs nothing.
 */
package com.ixroren.android.util

import android.os.Bundle
import com.ixroren.android.AppState
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsLogger {
    companion object {
        @JvmStatic
        fun logEvent(eventName: String) {
            AppState.getInstance().analytics?.logEvent(eventName, null)
        }

        @JvmStatic
        fun logLogin(loginMethod: String) {
            val bundle = Bundle().apply {
                putString("login_method", loginMethod)
            }
            AppState.getInstance().analytics?.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
        }

        @JvmStatic
        fun logFileView(fileType: String) {
            val bundle = Bundle().apply {
                putString("file_type", fileType)
            }
            AppState.getInstance().analytics?.logEvent("view_file", bundle)
        }
    }
}
