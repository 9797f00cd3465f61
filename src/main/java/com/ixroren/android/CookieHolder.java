/*
 * Lazily created process-wide singleton that exposes one java.net.CookieManager; the holder class
 * builds it on the first getInstance call.
 */
package com.ixroren.android;

import java.net.CookieManager;

public class CookieHolder {
    private static class InstanceHolder {
        private static final CookieHolder instance = new CookieHolder();
    }

    public static CookieHolder getInstance() {
        return InstanceHolder.instance;
    }

    public CookieManager cookieManager;

    private CookieHolder() {
        if (InstanceHolder.instance != null) {
            throw new IllegalStateException("Already instantiated");
        }
        cookieManager = new CookieManager();
    }
}
