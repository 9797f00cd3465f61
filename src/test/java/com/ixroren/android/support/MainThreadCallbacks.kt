/*
 * Shadows Retrofit's platform so that every response callback is posted to the main looper, where
 * waitFor drains it, and never runs on an OkHttp thread.
 */
package com.ixroren.android.support

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

/**
 * On a device Retrofit calls back on the main thread; on the JVM under Robolectric it would call back on OkHttp's
 * threads. This shadow (set for every test in robolectric.properties) gives Retrofit the device's main-thread executor.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
class MainThreadCallbacks {
    /**
     * Each task gets a Handler on the main looper; the posted callback waits in the queue until a
     * test idles that looper.
     */
    @Implementation
    fun defaultCallbackExecutor(): Executor = Executor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
}
