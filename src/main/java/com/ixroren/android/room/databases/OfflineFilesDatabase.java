/*
 * Room database of offline records and folders, reached through one lazily built shared instance
 * and two DAO accessors.
 */
package com.ixroren.android.room.databases;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.ixroren.android.converter.DateConverter;
import com.ixroren.android.converter.SyncTypeConverter;
import com.ixroren.android.dao.OfflineFolderDao;
import com.ixroren.android.dao.OfflineRecordDao;
import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.offline.model.OfflineRecord;

/**
 * The converters let Room store fields such as syncType and lastUpdated, which appear as INTEGER
 * columns.
 */
@Database(entities = {OfflineRecord.class, OfflineFolder.class}, version = 1, exportSchema = false)
@TypeConverters({DateConverter.class, SyncTypeConverter.class})
public abstract class OfflineFilesDatabase extends RoomDatabase {
    public abstract OfflineRecordDao offlineRecordDao();
    public abstract OfflineFolderDao offlineFolderDao();
    private static OfflineFilesDatabase instance;

    // The first call builds "offline_files" from the application context, not from the one passed
    // in. Later calls return that same instance and ignore their argument.
    public static OfflineFilesDatabase getInstance(Context appContext) {
        if (instance == null) {
            instance = Room.databaseBuilder(appContext.getApplicationContext(),
                    OfflineFilesDatabase.class, "offline_files")
                    .setJournalMode(JournalMode.TRUNCATE)
                    .build();
        }

        return instance;
    }
}
