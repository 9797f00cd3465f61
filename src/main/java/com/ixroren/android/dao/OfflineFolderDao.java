/*
 * Room generates the implementation of these queries over the OfflineFolder table.
 */
package com.ixroren.android.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.ixroren.android.offline.model.OfflineFolder;

/**
 * The folders kept offline. A folder's server name and username are stored in the server and
 * account columns. Deleting a folder deletes its records by cascade.
 */
@Dao
public interface OfflineFolderDao {

    /** Returns the row id of the new folder. */
    @Insert
    long insert(OfflineFolder folder);

    /**
     * Room's update and delete find the row by the entity's primary key, so the folder passed in
     * must carry its stored id.
     */
    @Update
    void update(OfflineFolder folder);

    @Delete
    void delete(OfflineFolder folder);

    /** Returns 0 when no folder matches. */
    @Query("SELECT id FROM OfflineFolder WHERE path = :path AND server = :serverName AND account = :username")
    long getIdByPath(String path, String serverName, String username);

    /**
     * Removes the folders of every server and account, not only one pair.
     */
    @Query("DELETE FROM OfflineFolder")
    void deleteAll();

    @Query("SELECT * FROM OfflineFolder")
    OfflineFolder[] getAll();

    /**
     * Returns an empty array when the pair has no folders, whereas getIdByPath also needs the path
     * to match.
     */
    @Query("SELECT * FROM OfflineFolder WHERE server = :server AND account = :account")
    OfflineFolder[] getByServerAccount(String server, String account);
}
