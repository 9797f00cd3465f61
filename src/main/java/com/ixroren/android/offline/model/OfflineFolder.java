/*
 * Room entity for a server folder chosen for offline use, with one row per folder and account.
 * SyncOfflineFolderTask inserts it and keeps the generated id, and each OfflineRecord for a file
 * below the folder points to that id. The other tasks load, update or delete these rows, either by
 * id or by path, server and user.
 */
package com.ixroren.android.offline.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.ixroren.android.util.OfflineSyncUtils.SyncMode;

import java.util.Date;

@Entity
public class OfflineFolder {

    /**
     * With autoGenerate, a value of 0 lets Room assign the next id on insert.
     * DeleteOfflineFolderTask fills this field by a lookup on path, serverName and username before
     * deleting.
     */
    @NonNull
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String path;
    private String userFriendlyPath;
    /**
     * Together with username and path, this identifies the folder when its id is not known, as in
     * the lookup done by DeleteOfflineFolderTask.
     */
    private String serverName;
    private String username;
    private SyncMode syncType;
    private Date lastSynced;
    private int syncStatus;

    public OfflineFolder(){}

    public OfflineFolder(@NonNull long id, String path, String userFriendlyPath, String serverName, String username, SyncMode syncType, Date lastSynced, int syncStatus) {
        this.id = id;
        this.path = path;
        this.userFriendlyPath = userFriendlyPath;
        this.serverName = serverName;
        this.username = username;
        this.syncType = syncType;
        this.lastSynced = lastSynced;
        this.syncStatus = syncStatus;
    }

    public String getUsername() {
        return username;
    }

    @NonNull
    public long getId() {
        return id;
    }

    public Date getLastSynced() {
        return lastSynced;
    }

    public String getPath() {
        return path;
    }

    public String getServerName() {
        return serverName;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public SyncMode getSyncType() {
        return syncType;
    }

    public String getUserFriendlyPath() {
        return userFriendlyPath;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setId(@NonNull long id) {
        this.id = id;
    }

    public void setLastSynced(Date lastSynced) {
        this.lastSynced = lastSynced;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setSyncType(SyncMode syncType) {
        this.syncType = syncType;
    }

    public void setUserFriendlyPath(String userFriendlyPath) {
        this.userFriendlyPath = userFriendlyPath;
    }
}
