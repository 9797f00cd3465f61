/*
 * Turns OfflineRecord objects into rows of the OfflineRecord table and back, for the Room database
 * given to the constructor. The constructor prepares one insertion adapter and two
 * deletion-or-update adapters, each pairing its SQL text with the code that binds its parameter
 * positions. The public write methods only pass a record to one of these adapters. getByFolderIds
 * builds its SQL at call time, because the number of placeholders depends on the array, and then
 * copies each row field by field into a new OfflineRecord.
 */
package com.ixroren.android.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixroren.android.offline.model.OfflineRecord;

/**
 * Room data access for OfflineRecord rows. Every method runs its statement inside its own
 * transaction, so a failure part way leaves the table unchanged.
 */
@SuppressWarnings("unchecked")
public final class OfflineRecordDao_Impl implements OfflineRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfOfflineRecord;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfOfflineRecord;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfOfflineRecord;

  public OfflineRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineRecord = new EntityInsertionAdapter<OfflineRecord>(__db) {
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid. Records built
        // with id 0 get a fresh key. Any other id is written as given, and a clash aborts the
        // insert.
        return "INSERT OR ABORT INTO `OfflineRecord`(`id`,`path`,`userFriendlyPath`,`offlineFolderId`,`size`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      public void bind(SupportSQLiteStatement stmt, OfflineRecord value) {
        // The id is bound as given. The nullif in the SQL is what turns 0 into a new key.
        stmt.bindLong(1, value.getId());
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        if (value.getUserFriendlyPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserFriendlyPath());
        }
        // offlineFolderId and size are longs bound as numbers, so these columns are never written
        // as NULL here.
        stmt.bindLong(4, value.getOfflineFolderId());
        stmt.bindLong(5, value.getSize());
      }
    };
    this.__deletionAdapterOfOfflineRecord = new EntityDeletionOrUpdateAdapter<OfflineRecord>(__db) {
      public String createQuery() {
        return "DELETE FROM `OfflineRecord` WHERE `id` = ?";
      }

      public void bind(SupportSQLiteStatement stmt, OfflineRecord value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfOfflineRecord = new EntityDeletionOrUpdateAdapter<OfflineRecord>(__db) {
      public String createQuery() {
        // The id is bound twice from the same object: position 1 sets it and position 6 selects
        // the row. The id therefore stays the same, and an object whose id is not in the table
        // updates nothing.
        return "UPDATE OR ABORT `OfflineRecord` SET `id` = ?,`path` = ?,`userFriendlyPath` = ?,`offlineFolderId` = ?,`size` = ? WHERE `id` = ?";
      }

      public void bind(SupportSQLiteStatement stmt, OfflineRecord value) {
        stmt.bindLong(1, value.getId());
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        if (value.getUserFriendlyPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserFriendlyPath());
        }
        stmt.bindLong(4, value.getOfflineFolderId());
        stmt.bindLong(5, value.getSize());
        // Must stay at the last position to match the WHERE placeholder, because bind positions
        // follow the order of the ? marks in the SQL.
        stmt.bindLong(6, value.getId());
      }
    };
  }

  @Override
  public OfflineRecord[] getByFolderIds(long[] ids) {
    // The SQL is built anew on every call, because the IN list needs one placeholder per id.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM OfflineRecord WHERE offlineFolderId IN (");
    // ids must not be null. An empty array gives no placeholders and no bound arguments.
    final int _inputSize = ids.length;
    // One placeholder per id, bound in order from position 1. For example, ids {4, 7, 9} give "IN
    // (?,?,?)" with 4, 7 and 9 bound to positions 1, 2 and 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The number of bind slots equals the number of placeholders, so every ? gets a value from the
    // loop below.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (long _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // The array is sized from getCount() before the rows are read. Reading inside one transaction
    // keeps the count and the rows from the same state of the table.
    this.__db.beginTransaction();
    try {
      final Cursor _cursor = this.__db.query(_statement);
      try {
        // Indexes are looked up once by name before the loop. A missing column throws rather than
        // reading the wrong field.
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
        final int _cursorIndexOfUserFriendlyPath = _cursor.getColumnIndexOrThrow("userFriendlyPath");
        final int _cursorIndexOfOfflineFolderId = _cursor.getColumnIndexOrThrow("offlineFolderId");
        final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
        final OfflineRecord[] _result = new OfflineRecord[_cursor.getCount()];
        int _index = 0;
        while (_cursor.moveToNext()) {
          final OfflineRecord _item_1;
          _item_1 = new OfflineRecord();
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          _item_1.setId(_tmpId);
          final String _tmpPath;
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
          _item_1.setPath(_tmpPath);
          final String _tmpUserFriendlyPath;
          _tmpUserFriendlyPath = _cursor.getString(_cursorIndexOfUserFriendlyPath);
          _item_1.setUserFriendlyPath(_tmpUserFriendlyPath);
          final long _tmpOfflineFolderId;
          _tmpOfflineFolderId = _cursor.getLong(_cursorIndexOfOfflineFolderId);
          _item_1.setOfflineFolderId(_tmpOfflineFolderId);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          _item_1.setSize(_tmpSize);
          // _index advances once per row, so it stays within the array length taken from the same
          // cursor.
          _result[_index] = _item_1;
          _index++;
        }
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed before the query is released. Releasing hands the query back to
        // Room's pool, so it must not be touched afterwards.
        _cursor.close();
        _statement.release();
      }
    } finally {
      // setTransactionSuccessful is reached only after every row has been read, so an exception
      // while reading rolls the read transaction back.
      this.__db.endTransaction();
    }
  }

  @Override
  public void update(OfflineRecord r) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // write back.
    this.__db.beginTransaction();
    try {
      this.__updateAdapterOfOfflineRecord.handle(r);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void insert(OfflineRecord r) {
    this.__db.beginTransaction();
    try {
      // This calls insert rather than insertAndReturnId, so the key SQLite assigns for an id of 0
      // is not returned to the caller.
      this.__insertionAdapterOfOfflineRecord.insert(r);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void delete(OfflineRecord r) {
    this.__db.beginTransaction();
    try {
      // Rows are matched by id only; the other fields are ignored. An id with no row deletes
      // nothing.
      this.__deletionAdapterOfOfflineRecord.handle(r);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }
}
