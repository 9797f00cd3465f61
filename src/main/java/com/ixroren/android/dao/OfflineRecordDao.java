package com.ixroren.android.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.ixroren.android.offline.model.OfflineRecord;

/**
 * The files recorded under the offline folders. OfflineRecordDaoImpl implements it.
 */
@Dao
public interface OfflineRecordDao {

    @Query("SELECT * FROM OfflineRecord WHERE offlineFolderId IN (:ids)")
    OfflineRecord[] getByFolderIds(long[] ids);

    @Update
    void update(OfflineRecord r);

    @Insert
    void insert(OfflineRecord r);

    @Delete
    void delete(OfflineRecord r);
}
