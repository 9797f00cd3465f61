/*
 * execute runs send on a shared pool of daemon threads and posts the result to the main looper,
 * where onComplete calls the callback; subclasses override onComplete to change the callback type.
 * Every parameter must be added before execute, because send reads the builder on the worker
 * thread. A non-2xx status or any exception gives false.
 */
package com.ixroren.android.network;

import android.os.Handler;
import android.os.Looper;

import com.ixroren.android.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * One asynchronous request over HttpURLConnection. The connection uses the process-wide
 * CookieHandler, so a session cookie set by a login reply is kept in CookieHolder's store and sent
 * with every later request. Parameters are written as given, "name=value" joined by "&": callers
 * encode the values that need it themselves. POST sends them as a form body, GET appends them to the
 * URL. DOWNLOAD_FILE saves the reply into destinationPath instead of responseBody. The callback runs
 * on the main thread.
 */
public class HttpRequest {

    public interface NetworkCallback {
        void onNetworkCallComplete(boolean success, HttpRequest request);
    }

    /**
     * The cached pool starts a thread for each concurrent request and reuses idle ones. Daemon
     * threads do not keep the JVM from exiting.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "HttpRequest");
        thread.setDaemon(true);
        return thread;
    });

    /** Set by the caller to tell its replies apart in the callback. */
    public String tag;
    /** The reply body of a successful GET or POST. */
    public final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
    /** Target file of a DOWNLOAD_FILE request. */
    public String destinationPath;

    private final String url;
    private final RequestMethod method;
    private final NetworkCallback callback;
    private final StringBuilder params = new StringBuilder();

    public HttpRequest(String url, RequestMethod method, NetworkCallback callback) {
        this.url = url;
        this.method = method;
        this.callback = callback;
    }

    /**
     * Nothing is encoded: addParam("a", "1") followed by addParam("b", "x") gives "a=1&b=x".
     */
    public void addParam(String name, String value) {
        if (params.length() > 0) {
            params.append('&');
        }
        params.append(name).append('=').append(value);
    }

    public void execute() {
        // The handler is bound to the main looper whatever thread calls execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            final boolean success = send();
            mainHandler.post(() -> onComplete(success));
        });
    }

    protected void onComplete(boolean success) {
        if (callback != null) {
            callback.onNetworkCallComplete(success, this);
        }
    }

    private boolean send() {
        // DOWNLOAD_FILE is sent as a GET; every method other than GET and DOWNLOAD_FILE is sent as
        // a POST.
        boolean isGet = method == RequestMethod.GET || method == RequestMethod.DOWNLOAD_FILE;
        String target = url;
        if (isGet && params.length() > 0) {
            // A url that already has a query, such as ".../list?x=1" with params "a=1", becomes
            // ".../list?x=1&a=1".
            target = url + (url.contains("?") ? "&" : "?") + params;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            // Allows up to 60 s to connect and 120 s for each read.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(120000);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            if (isGet) {
                connection.setRequestMethod("GET");
            } else {
                byte[] body = params.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length streaming sends the byte count, not the character count, as
                // Content-Length.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            int code = connection.getResponseCode();
            // On an error status the body is not read, so a failed DOWNLOAD_FILE creates no file.
            if (code < 200 || code > 299) {
                Timber.d("HttpRequest %s failed with HTTP %d", url, code);
                return false;
            }
            InputStream in = connection.getInputStream();
            // Without a destinationPath, a DOWNLOAD_FILE reply lands in responseBody like any
            // other reply.
            OutputStream sink = method == RequestMethod.DOWNLOAD_FILE && destinationPath != null
                    ? new FileOutputStream(destinationPath) : responseBody;
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, read);
                }
            } finally {
                // Closing a ByteArrayOutputStream has no effect, so responseBody stays readable in
                // the callback.
                in.close();
                sink.close();
            }
            return true;
        } catch (Exception e) {
            Timber.d("HttpRequest %s failed: %s", url, e.toString());
            return false;
        } finally {
            // Runs on success, failure and exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
