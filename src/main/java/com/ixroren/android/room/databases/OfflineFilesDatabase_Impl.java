/*
 * Concrete Room database that creates the OfflineRecord and OfflineFolder tables, checks their
 * shape after migrations, wipes them on request and gives out one DAO of each kind. Room calls
 * createOpenHelper and createInvalidationTracker while it builds the database. The delegate then
 * creates the tables for a new file, turns on foreign keys at each open and compares the live
 * schema with the expected one.
 */
package com.ixroren.android.room.databases;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ixroren.android.dao.OfflineFolderDao;
import com.ixroren.android.dao.OfflineFolderDao_Impl;
import com.ixroren.android.dao.OfflineRecordDao;
import com.ixroren.android.dao.OfflineRecordDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class OfflineFilesDatabase_Impl extends OfflineFilesDatabase {
  /**
   * The DAOs are cached in volatile fields so that a read outside the lock sees a fully set
   * reference, and each is built on its first request.
   */
  private volatile OfflineFolderDao folderDao;

  private volatile OfflineRecordDao recordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 1 here must match the @Database version, and Room uses the two hash strings to
    // tell whether an existing file was made for this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // offlineFolderId must name an existing folder while foreign keys are on, and ON DELETE
        // CASCADE removes a folder's records along with it. SQLite resolves the reference only
        // when rows are written, which is why this table can be created before OfflineFolder.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `OfflineRecord` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `userFriendlyPath` TEXT, `offlineFolderId` INTEGER NOT NULL, `size` INTEGER NOT NULL, FOREIGN KEY(`offlineFolderId`) REFERENCES `OfflineFolder`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexing the foreign key column keeps record lookups by folder, and cascading deletes,
        // from scanning the whole table.
        _db.execSQL("CREATE  INDEX `index_OfflineRecord_offlineFolderId` ON `OfflineRecord` (`offlineFolderId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `OfflineFolder` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `userFriendlyPath` TEXT, `server` TEXT, `account` TEXT, `syncType` INTEGER, `lastUpdated` INTEGER, `syncEnabled` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row holding the schema hash, which later opens compare
        // against.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a0e836b0d6e225d5af86a5af9a9e61f2\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `OfflineRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `OfflineFolder`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Hands creation on to any callbacks registered on the builder, in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // SQLite starts every connection with foreign keys off, so without this the folder
        // reference and the cascade would not be enforced.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the tracker on this connection so that observers of OfflineRecord or
        // OfflineFolder hear about writes.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each TableInfo.Column takes a name, a type, a NOT NULL flag and a primary-key position,
        // where 0 means the column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsOfflineRecord = new HashMap<String, TableInfo.Column>(5);
        _columnsOfflineRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsOfflineRecord.put("path", new TableInfo.Column("path", "TEXT", false, 0));
        _columnsOfflineRecord.put("userFriendlyPath", new TableInfo.Column("userFriendlyPath", "TEXT", false, 0));
        _columnsOfflineRecord.put("offlineFolderId", new TableInfo.Column("offlineFolderId", "INTEGER", true, 0));
        _columnsOfflineRecord.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineRecord = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the on-delete action, the on-update action, then
        // the child and parent columns, matching the CREATE statement.
        _foreignKeysOfflineRecord.add(new TableInfo.ForeignKey("OfflineFolder", "CASCADE", "NO ACTION",Arrays.asList("offlineFolderId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesOfflineRecord = new HashSet<TableInfo.Index>(1);
        _indicesOfflineRecord.add(new TableInfo.Index("index_OfflineRecord_offlineFolderId", false, Arrays.asList("offlineFolderId")));
        final TableInfo _infoOfflineRecord = new TableInfo("OfflineRecord", _columnsOfflineRecord, _foreignKeysOfflineRecord, _indicesOfflineRecord);
        // TableInfo.read inspects the table as it really is in the file. Any difference in
        // columns, keys or indices aborts the open with an exception that prints both the expected
        // and the found shape.
        final TableInfo _existingOfflineRecord = TableInfo.read(_db, "OfflineRecord");
        if (! _infoOfflineRecord.equals(_existingOfflineRecord)) {
          throw new IllegalStateException("Migration didn't properly handle OfflineRecord(com.ixroren.android.room.entities.OfflineRecord).\n"
                  + " Expected:\n" + _infoOfflineRecord + "\n"
                  + " Found:\n" + _existingOfflineRecord);
        }
        // The same check is run for OfflineFolder, which has eight columns and no foreign keys or
        // indices.
        final HashMap<String, TableInfo.Column> _columnsOfflineFolder = new HashMap<String, TableInfo.Column>(8);
        _columnsOfflineFolder.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsOfflineFolder.put("path", new TableInfo.Column("path", "TEXT", false, 0));
        _columnsOfflineFolder.put("userFriendlyPath", new TableInfo.Column("userFriendlyPath", "TEXT", false, 0));
        _columnsOfflineFolder.put("server", new TableInfo.Column("server", "TEXT", false, 0));
        _columnsOfflineFolder.put("account", new TableInfo.Column("account", "TEXT", false, 0));
        _columnsOfflineFolder.put("syncType", new TableInfo.Column("syncType", "INTEGER", false, 0));
        _columnsOfflineFolder.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", false, 0));
        _columnsOfflineFolder.put("syncEnabled", new TableInfo.Column("syncEnabled", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineFolder = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineFolder = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineFolder = new TableInfo("OfflineFolder", _columnsOfflineFolder, _foreignKeysOfflineFolder, _indicesOfflineFolder);
        final TableInfo _existingOfflineFolder = TableInfo.read(_db, "OfflineFolder");
        if (! _infoOfflineFolder.equals(_existingOfflineFolder)) {
          throw new IllegalStateException("Migration didn't properly handle OfflineFolder(com.ixroren.android.room.entities.OfflineFolder).\n"
                  + " Expected:\n" + _infoOfflineFolder + "\n"
                  + " Found:\n" + _existingOfflineFolder);
        }
      }
    }, "a0e836b0d6e225d5af86a5af9a9e61f2", "6e8b0405c145bf3073a20378e60bf464");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker watches only the tables listed here.
    return new InvalidationTracker(this, "OfflineRecord","OfflineFolder");
  }

  @Override
  public void clearAllTables() {
    // Room's main-thread check comes first, because the wipe and the VACUUM below can take long.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Constraint checks are put off until commit, and by then both tables are empty.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Records are deleted before folders, so clearing OfflineFolder leaves nothing for the
      // cascade to do.
      _db.execSQL("DELETE FROM `OfflineRecord`");
      _db.execSQL("DELETE FROM `OfflineFolder`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction commits only if setTransactionSuccessful ran, and old systems get foreign
      // keys back even when a delete throws.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full checkpoint flushes any write-ahead log into the main file before it is compacted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer one is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public OfflineFolderDao offlineFolderDao() {
    // The unlocked read returns a DAO that is already built, and the second check inside the lock
    // stops two threads from each creating one.
    if (folderDao != null) {
      return folderDao;
    } else {
      synchronized(this) {
        if(folderDao == null) {
          folderDao = new OfflineFolderDao_Impl(this);
        }
        return folderDao;
      }
    }
  }

  @Override
  public OfflineRecordDao offlineRecordDao() {
    // The record DAO uses the same pattern and also locks on this database object.
    if (recordDao != null) {
      return recordDao;
    } else {
      synchronized(this) {
        if(recordDao == null) {
          recordDao = new OfflineRecordDao_Impl(this);
        }
        return recordDao;
      }
    }
  }
}
