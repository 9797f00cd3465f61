/*
 * Immutable server name and username pair, set once by the constructor and read through getters.
 * With no equals or hashCode defined, two instances holding the same names still compare unequal.
 */
package com.ixroren.android.transfer;

/**
 * A server and account pair: the session whose offline folders are loaded, and the entry that
 * marks an offline sync run of that account as still going.
 */
public class TransferItem {
    private final String serverName;
    private final String username;

    public TransferItem(String serverName, String username) {
        this.serverName = serverName;
        this.username = username;
    }

    public String getServerName() {
        return serverName;
    }

    public String getUsername() {
        return username;
    }
}
