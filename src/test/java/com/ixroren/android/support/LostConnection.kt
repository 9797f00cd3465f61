/*
 * Rebuilds the app's shared OkHttp client with one more interceptor. The interceptor matches the
 * exact encoded path and throws an IOException before sending whenever lost() says so.
 * Interceptors from earlier calls stay in place.
 */
package com.ixroren.android.support

import com.ixroren.android.AppState
import java.io.IOException

/**
 * From now on each of the app's requests to [endpoint] ("core/...") first runs [lost] on its network thread (which
 * may wait there); when that gives true the request fails as over a dropped connection, else it goes through.
 */
fun lostConnection(endpoint: String, lost: () -> Boolean) {
    val state = AppState.getInstance()
    state.httpClient = state.httpClient.newBuilder().addInterceptor { chain ->
        if (chain.request().url.encodedPath == "/$endpoint" && lost()) throw IOException("connection lost")
        chain.proceed(chain.request())
    }.build()
}
