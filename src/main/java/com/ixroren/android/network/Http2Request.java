/*
 * Passes a null callback to HttpRequest and overrides onComplete to call its own callback, which
 * receives the request typed as Http2Request. authParams is the inherited responseBody under
 * another name.
 */
package com.ixroren.android.network;

import com.ixroren.android.RequestMethod;

import java.io.ByteArrayOutputStream;

/**
 * The same request as HttpRequest for callers that take the reply as an Http2Request: downloads
 * (DOWNLOAD_FILE into destinationPath) and the commands of the file screen.
 */
public class Http2Request extends HttpRequest {

    public interface NetworkCallback {
        void onNetworkCallComplete(boolean success, Http2Request request);
    }

    /** The reply of an auth-url request: the query that is appended to a download link. */
    public final ByteArrayOutputStream authParams = responseBody;

    private final NetworkCallback callback;

    public Http2Request(String url, RequestMethod method, NetworkCallback callback) {
        super(url, method, null);
        this.callback = callback;
    }

    /**
     * Runs on the main thread, because the superclass posts it there after send.
     */
    @Override
    protected void onComplete(boolean success) {
        if (callback != null) {
            callback.onNetworkCallComplete(success, this);
        }
    }
}
