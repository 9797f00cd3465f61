/*
 * Declares the Room operations on OfflineRecord rows: reading the records of several folders at
 * once, and inserting, updating and deleting single records.
 */
package com.ixroren.android.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.ixroren.android.offline.model.OfflineRecord;

/**
 * The files recorded under the offline folders. OfflineRecordDao_Impl implements it.
 */
@Dao
public interface OfflineRecordDao {

    /**
     * Returns the records of all the given folder ids in one array. The query sets no order.
     */
    @Query("SELECT * FROM OfflineRecord WHERE offlineFolderId IN (:ids)")
    OfflineRecord[] getByFolderIds(long[] ids);

    @Update
    void update(OfflineRecord record);

    @Insert
    void insert(OfflineRecord record);

    @Delete
    void delete(OfflineRecord record);
}
