/*
 * Maps OfflineFolder objects to and from rows of the OfflineFolder table of the Room database
 * given to the constructor. Insert, update and delete go through adapters built once in the
 * constructor. Insert and update share bindFolder, so their first eight parameters always follow
 * the same column order. Each write runs in its own transaction, which is committed only when the
 * statement returns without throwing. Reads build a RoomSQLiteQuery and bind it with
 * bindStringOrNull, then either read a single id directly or pass the query to queryFolders, which
 * turns each row into an OfflineFolder and releases the query.
 */
package com.ixroren.android.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixroren.android.converter.DateConverter;
import com.ixroren.android.converter.SyncTypeConverter;
import com.ixroren.android.offline.model.OfflineFolder;

import java.util.Date;

/**
 * Room data access for OfflineFolder rows, written against the columns that
 * OfflineFilesDatabase_Impl creates: serverName is stored as server, username as account,
 * syncType under its own name, lastSynced as lastUpdated and syncStatus as syncEnabled.
 */
@SuppressWarnings("unchecked")
public final class OfflineFolderDao_Impl implements OfflineFolderDao {
  /**
   * Every adapter and shared statement below is bound to this database, and each write method
   * opens its transaction on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfOfflineFolder;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfOfflineFolder;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfOfflineFolder;

  /**
   * Shared statement for deleteAll. It has no parameters, so acquiring and releasing it are the
   * only steps around each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only prepares SQL text and binding code. No statement runs until one of the methods below is
   * called.
   */
  public OfflineFolderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineFolder = new EntityInsertionAdapter<OfflineFolder>(__db) {
      public String createQuery() {
        // As for records, an id of 0 becomes NULL and SQLite assigns the next rowid.
        return "INSERT OR ABORT INTO `OfflineFolder`(`id`,`path`,`userFriendlyPath`,`server`,`account`,`syncType`,`lastUpdated`,`syncEnabled`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      public void bind(SupportSQLiteStatement stmt, OfflineFolder value) {
        bindFolder(stmt, value);
      }
    };
    this.__deletionAdapterOfOfflineFolder = new EntityDeletionOrUpdateAdapter<OfflineFolder>(__db) {
      public String createQuery() {
        return "DELETE FROM `OfflineFolder` WHERE `id` = ?";
      }

      public void bind(SupportSQLiteStatement stmt, OfflineFolder value) {
        // Only the id is bound, so a folder is deleted by key whatever its other fields hold. An
        // id with no row deletes nothing.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfOfflineFolder = new EntityDeletionOrUpdateAdapter<OfflineFolder>(__db) {
      public String createQuery() {
        return "UPDATE OR ABORT `OfflineFolder` SET `id` = ?,`path` = ?,`userFriendlyPath` = ?,`server` = ?,`account` = ?,`syncType` = ?,`lastUpdated` = ?,`syncEnabled` = ? WHERE `id` = ?";
      }

      public void bind(SupportSQLiteStatement stmt, OfflineFolder value) {
        // Positions 1 to 8 are the SET values, in the INSERT column order, and position 9 is the
        // WHERE key. Both come from getId, so the SET never changes the key, and a folder whose id
        // is not stored updates no row.
        bindFolder(stmt, value);
        stmt.bindLong(9, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        return "DELETE FROM OfflineFolder";
      }
    };
  }

  /**
   * Binds the eight columns shared by the insert and update statements, so the order here must
   * match both SQL strings. Null strings and null converted values are bound as NULL. id and
   * syncStatus are bound as numbers, so those columns are never written as NULL here.
   */
  private static void bindFolder(SupportSQLiteStatement stmt, OfflineFolder value) {
    stmt.bindLong(1, value.getId());
    bindStringOrNull(stmt, 2, value.getPath());
    bindStringOrNull(stmt, 3, value.getUserFriendlyPath());
    bindStringOrNull(stmt, 4, value.getServerName());
    bindStringOrNull(stmt, 5, value.getUsername());
    // The sync mode is stored as the Integer the converter returns. A null result is written as
    // NULL, and queryFolders turns NULL back into null before converting it again.
    final Integer _tmp = SyncTypeConverter.fromSyncMode(value.getSyncType());
    if (_tmp == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindLong(6, _tmp);
    }
    // The date is stored as the Long from DateConverter, and a null result is written as NULL.
    final Long _tmp_1 = DateConverter.fromDate(value.getLastSynced());
    if (_tmp_1 == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindLong(7, _tmp_1);
    }
    stmt.bindLong(8, value.getSyncStatus());
  }

  /**
   * Takes SupportSQLiteProgram so one helper binds both the adapters' SupportSQLiteStatement and
   * the RoomSQLiteQuery used by the reads.
   */
  private static void bindStringOrNull(SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Returns the rowid reported by insertAndReturnId. For a folder passed with id 0, that is the
   * key SQLite assigned, and callers learn the key only from this return value.
   */
  @Override
  public long insert(OfflineFolder f) {
    this.__db.beginTransaction();
    try {
      long _result = this.__insertionAdapterOfOfflineFolder.insertAndReturnId(f);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void update(OfflineFolder f) {
    this.__db.beginTransaction();
    try {
      // handle binds the folder and runs the UPDATE. If it throws, setTransactionSuccessful is
      // skipped and endTransaction rolls the change back.
      this.__updateAdapterOfOfflineFolder.handle(f);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void delete(OfflineFolder f) {
    this.__db.beginTransaction();
    try {
      this.__deletionAdapterOfOfflineFolder.handle(f);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released only after endTransaction, so
    // it goes back to the shared statement even when the delete throws.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns the id of the first row that matches all three values, or 0 when none matches. A null
   * argument is bound as NULL, and in SQL a comparison with NULL is never true, so any null
   * argument yields 0.
   */
  @Override
  public long getIdByPath(String path, String serverName, String username) {
    final String _sql = "SELECT id FROM OfflineFolder WHERE path = ? AND server = ? AND account = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    bindStringOrNull(_statement, 1, path);
    bindStringOrNull(_statement, 2, serverName);
    bindStringOrNull(_statement, 3, username);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      return _cursor.moveToFirst() ? _cursor.getLong(0) : 0;
    } finally {
      _cursor.close();
      // The cursor is closed before the query is released back to Room, and both steps run even
      // when reading throws.
      _statement.release();
    }
  }

  @Override
  public OfflineFolder[] getAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM OfflineFolder", 0);
    return queryFolders(_statement);
  }

  @Override
  public OfflineFolder[] getByServerAccount(String server, String account) {
    // Two bind slots, one for each placeholder. Both are bound before the query is handed to
    // queryFolders, which releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM OfflineFolder WHERE server = ? AND account = ?", 2);
    bindStringOrNull(_statement, 1, server);
    bindStringOrNull(_statement, 2, account);
    return queryFolders(_statement);
  }

  /**
   * Takes ownership of the query and releases it in every case, so callers must not use it
   * afterwards. Returns one OfflineFolder per row, or an empty array when no row matches.
   */
  private OfflineFolder[] queryFolders(RoomSQLiteQuery _statement) {
    // The count and the rows are read inside one transaction, so they come from the same state of
    // the table.
    this.__db.beginTransaction();
    try {
      final Cursor _cursor = this.__db.query(_statement);
      try {
        // Column positions are looked up once by name before the loop. A missing column throws
        // IllegalArgumentException rather than reading the wrong field.
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
        final int _cursorIndexOfUserFriendlyPath = _cursor.getColumnIndexOrThrow("userFriendlyPath");
        final int _cursorIndexOfServer = _cursor.getColumnIndexOrThrow("server");
        final int _cursorIndexOfAccount = _cursor.getColumnIndexOrThrow("account");
        final int _cursorIndexOfSyncType = _cursor.getColumnIndexOrThrow("syncType");
        final int _cursorIndexOfLastUpdated = _cursor.getColumnIndexOrThrow("lastUpdated");
        final int _cursorIndexOfSyncEnabled = _cursor.getColumnIndexOrThrow("syncEnabled");
        final OfflineFolder[] _result = new OfflineFolder[_cursor.getCount()];
        int _index = 0;
        while (_cursor.moveToNext()) {
          final OfflineFolder _item = new OfflineFolder();
          _item.setId(_cursor.getLong(_cursorIndexOfId));
          _item.setPath(_cursor.getString(_cursorIndexOfPath));
          _item.setUserFriendlyPath(_cursor.getString(_cursorIndexOfUserFriendlyPath));
          _item.setServerName(_cursor.getString(_cursorIndexOfServer));
          _item.setUsername(_cursor.getString(_cursorIndexOfAccount));
          // A NULL syncType becomes a null Integer rather than 0, so the converter can tell a
          // missing value from a stored number.
          final Integer _tmp = _cursor.isNull(_cursorIndexOfSyncType) ? null : _cursor.getInt(_cursorIndexOfSyncType);
          _item.setSyncType(SyncTypeConverter.toSyncMode(_tmp));
          final Long _tmp_1 = _cursor.isNull(_cursorIndexOfLastUpdated) ? null : _cursor.getLong(_cursorIndexOfLastUpdated);
          final Date _tmpLastSynced = DateConverter.toDate(_tmp_1);
          _item.setLastSynced(_tmpLastSynced);
          _item.setSyncStatus(_cursor.getInt(_cursorIndexOfSyncEnabled));
          _result[_index] = _item;
          _index++;
        }
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      this.__db.endTransaction();
    }
  }
}
