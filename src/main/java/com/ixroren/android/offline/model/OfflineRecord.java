/*
 * Room entity for one file found below an offline folder, linked to its OfflineFolder row through
 * offlineFolderId. SyncOfflineFolderTask creates one for each non-directory entry in a listing.
 * The cascading foreign key removes a folder's records whenever that folder row is deleted.
 */
package com.ixroren.android.offline.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The index on offlineFolderId lets the cascade find a folder's child rows without scanning the
 * whole table.
 */
@Entity(indices = {@Index("offlineFolderId")},
        foreignKeys = @ForeignKey(
                entity = OfflineFolder.class,
                parentColumns = "id",
                childColumns = "offlineFolderId",
                onDelete = ForeignKey.CASCADE
        )
)
public class OfflineRecord {
    @NonNull
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String path;
    private String userFriendlyPath;
    // Must hold the id of an existing OfflineFolder row; SyncOfflineFolderTask passes the id
    // returned by the folder insert.
    private long offlineFolderId;
    // Taken from the listing entry's full size.
    private long size;

    public OfflineRecord(){}

    public OfflineRecord(@NonNull long id, String path, String userFriendlyPath, long offlineFolderId, long size) {
        this.id = id;
        this.path = path;
        this.userFriendlyPath = userFriendlyPath;
        this.offlineFolderId = offlineFolderId;
        this.size = size;
    }

    @NonNull
    public long getId() {
        return id;
    }

    public long getOfflineFolderId() {
        return offlineFolderId;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getUserFriendlyPath() {
        return userFriendlyPath;
    }

    public void setId(@NonNull long id) {
        this.id = id;
    }

    public void setOfflineFolderId(long offlineFolderId) {
        this.offlineFolderId = offlineFolderId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUserFriendlyPath(String userFriendlyPath) {
        this.userFriendlyPath = userFriendlyPath;
    }

}
