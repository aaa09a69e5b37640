/*
 * Stores and reads photo folder ("bucket") rows in a Room database and keeps the bucket-enabled
 * flags on the local_file and photo_attr tables in step with them. Statements with fixed text are
 * built once in the constructor and borrowed per call through acquire/release. Statements with an
 * IN list are compiled on each call, because their placeholder count follows the list size. Every
 * write runs in its own transaction on the shared database. The is_exist column supports a sweep:
 * markAllBucketsNonExist, then markBucketsExistByIds for the buckets still found, then
 * deleteNonExistingBuckets drops the rest.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import androidx.room.util.StringUtil;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.entity.BucketEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Observable;

/**
 * Implements the abstract BucketDao queries against one RoomDatabase, with one reusable statement
 * object per fixed-text write.
 */
public final class BucketDao_Impl extends BucketDao {
  /**
   * Every transaction, query and compiled statement in this class goes through this database.
   */
  private final RoomDatabase __db;

  /**
   * Used only by insertBucketsIgnoreExisting; maps each BucketEntity field to one placeholder of
   * the INSERT.
   */
  private final EntityInsertionAdapter<BucketEntity> __insertionAdapterOfBucketEntity;

  private final SharedSQLiteStatement __preparedStmtOfSetBucketEnabledById;

  private final SharedSQLiteStatement __preparedStmtOfSetBucketEnabledForFilesByBucketId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBucketEnabledForAllAttrs;

  private final SharedSQLiteStatement __preparedStmtOfSetAllBucketsEnabled;

  private final SharedSQLiteStatement __preparedStmtOfSetBucketEnabledForAllFiles;

  private final SharedSQLiteStatement __preparedStmtOfSetBucketEnabledForAllAttrs;

  /**
   * First step of the existence sweep; it pairs with the delete statement below, which removes
   * rows that were not re-marked.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkAllBucketsNonExist;

  private final SharedSQLiteStatement __preparedStmtOfDeleteNonExistingBuckets;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only builds the statement holders here; each holder is reused by its one method across calls.
   */
  public BucketDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBucketEntity = new EntityInsertionAdapter<BucketEntity>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE makes a row that would break a table constraint get skipped instead of failing
        // the batch, so an existing row keeps its stored is_enabled and is_exist values.
        return "INSERT OR IGNORE INTO `bucket` (`bucket_id`,`path`,`name`,`is_enabled`,`is_exist`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final BucketEntity entity) {
        // Each nullable string is bound as SQL NULL when absent, so placeholder positions 1 to 3
        // are always filled.
        if (entity.getBucketId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getBucketId());
        }
        if (entity.getPath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPath());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        // Booleans are stored as integers: true binds 1 and false binds 0, which the readers below
        // turn back with != 0.
        final int _tmp = entity.isEnabled() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1 = entity.isExist() ? 1 : 0;
        statement.bindLong(5, _tmp_1);
      }
    };
    this.__preparedStmtOfSetBucketEnabledById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new flag and placeholder 2 is the bucket id, matching the bind
        // order in setBucketEnabledById.
        final String _query = "UPDATE bucket\n"
                + "        SET is_enabled = ?\n"
                + "        WHERE bucket_id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfSetBucketEnabledForFilesByBucketId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE local_file\n"
                + "        SET is_bucket_enabled_f = ?\n"
                + "        WHERE bucket_id_f = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBucketEnabledForAllAttrs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // EXISTS gives 1 or 0 per attribute row. For example, an attribute linked through
        // attr_id_f to two files, one in an enabled bucket and one in a disabled bucket, gets 1.
        // If both files are in disabled buckets, or no file links to it, it gets 0. The result
        // depends on local_file flags, so it is only current if run after they change.
        final String _query = "UPDATE photo_attr\n"
                + "        SET is_bucket_enabled_a = EXISTS (\n"
                + "            SELECT file_autoid FROM local_file\n"
                + "                WHERE\n"
                + "                    local_file.attr_id_f = photo_attr.attr_autoid\n"
                + "                AND\n"
                + "                    local_file.is_bucket_enabled_f != 0\n"
                + "            )\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfSetAllBucketsEnabled = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every bucket row takes the bound value.
        final String _query = "UPDATE bucket\n"
                + "        SET is_enabled = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfSetBucketEnabledForAllFiles = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE local_file\n"
                + "        SET is_bucket_enabled_f = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfSetBucketEnabledForAllAttrs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets every attribute to the given value directly instead of deriving it from local_file
        // as the EXISTS statement does.
        final String _query = "UPDATE photo_attr\n"
                + "        SET is_bucket_enabled_a = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAllBucketsNonExist = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE bucket SET is_exist = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteNonExistingBuckets = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only bucket rows left at is_exist = 0 after the marking steps.
        final String _query = "DELETE FROM bucket WHERE is_exist = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the bucket table only; local_file and photo_attr rows and their flags are left
        // unchanged.
        final String _query = "DELETE FROM bucket";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed, since every bucket column is a string or a boolean stored as an
   * integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertBucketsIgnoreExisting(final List<BucketEntity> list) {
    // Fails fast if this blocking call is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The adapter runs one insert per list element. The single transaction makes the whole list
    // commit or roll back together, and an empty list commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBucketEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setBucketEnabledById(final String bucketId, final boolean isEnabled) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared statement; the finally block returns it so the next call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetBucketEnabledById.acquire();
    int _argIndex = 1;
    final int _tmp = isEnabled ? 1 : 0;
    // Binds the flag first, because is_enabled is placeholder 1 and bucket_id is placeholder 2 in
    // the query text.
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    // A null id binds NULL, and "bucket_id = NULL" is never true in SQL, so no row changes.
    if (bucketId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, bucketId);
    }
    // Commits only if setTransactionSuccessful was reached. If executeUpdateDelete throws,
    // endTransaction rolls the update back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, whether the update succeeded or not.
      __preparedStmtOfSetBucketEnabledById.release(_stmt);
    }
  }

  @Override
  public void setMultiBucketsEnabledByIds(final List<String> bucketIds,
      final boolean isEnabled) {
    __db.assertNotSuspendingTransaction();
    // Built per call because the IN list length varies. For example, three ids give "IN (?,?,?)",
    // with is_enabled at index 1 and the ids at indexes 2 to 4.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE bucket\n"
            + "        SET is_enabled = ?\n"
            + "        WHERE bucket_id IN (");
    // one placeholder per id, then the closing suffix
    StringUtil.appendPlaceholders(_stringBuilder, bucketIds.size());
    _stringBuilder.append(")\n    ");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh each time rather than drawn from a shared holder, since its text changes with
    // the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    final int _tmp = isEnabled ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    // Ids start at index 2, because index 1 already holds the flag.
    _argIndex = 2;
    // Ids are bound in list order. A duplicate id only repeats a value inside IN, so its row is
    // still updated once.
    for (String _item : bucketIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setBucketEnabledForFilesByBucketId(final String bucketId,
      final boolean isEnabled) {
    __db.assertNotSuspendingTransaction();
    // Same binding and transaction pattern as setBucketEnabledById, but it targets the files of
    // one bucket through bucket_id_f.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetBucketEnabledForFilesByBucketId.acquire();
    int _argIndex = 1;
    final int _tmp = isEnabled ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (bucketId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, bucketId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetBucketEnabledForFilesByBucketId.release(_stmt);
    }
  }

  @Override
  public void setMultiBucketsEnabledForFilesByBucketIds(final List<String> bucketIds,
      final boolean isEnabled) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Same shape as setMultiBucketsEnabledByIds, applied to local_file rows whose bucket_id_f is
    // in the list.
    _stringBuilder.append("UPDATE local_file\n"
            + "        SET is_bucket_enabled_f = ?\n"
            + "        WHERE bucket_id_f IN (");
    // one placeholder per id, then the closing suffix
    StringUtil.appendPlaceholders(_stringBuilder, bucketIds.size());
    _stringBuilder.append(")\n    ");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    final int _tmp = isEnabled ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    for (String _item : bucketIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateBucketEnabledForAllAttrs() {
    __db.assertNotSuspendingTransaction();
    // No parameters to bind. The statement recomputes every attribute's flag from the current
    // local_file flags.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBucketEnabledForAllAttrs.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBucketEnabledForAllAttrs.release(_stmt);
    }
  }

  @Override
  public void setAllBucketsEnabled(final boolean isEnabled) {
    __db.assertNotSuspendingTransaction();
    // Flips all buckets at once; local_file and photo_attr are not touched here and need their own
    // calls.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetAllBucketsEnabled.acquire();
    int _argIndex = 1;
    final int _tmp = isEnabled ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetAllBucketsEnabled.release(_stmt);
    }
  }

  @Override
  public void setBucketEnabledForAllFiles(final boolean isEnabled) {
    __db.assertNotSuspendingTransaction();
    // Writes one value to every file row, whatever its bucket.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetBucketEnabledForAllFiles.acquire();
    int _argIndex = 1;
    final int _tmp = isEnabled ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetBucketEnabledForAllFiles.release(_stmt);
    }
  }

  @Override
  public void setBucketEnabledForAllAttrs(final boolean isEnabled) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetBucketEnabledForAllAttrs.acquire();
    int _argIndex = 1;
    final int _tmp = isEnabled ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetBucketEnabledForAllAttrs.release(_stmt);
    }
  }

  @Override
  public void markAllBucketsNonExist() {
    __db.assertNotSuspendingTransaction();
    // Clears is_exist on every bucket so that only ids later passed to markBucketsExistByIds
    // survive deleteNonExistingBuckets.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllBucketsNonExist.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllBucketsNonExist.release(_stmt);
    }
  }

  @Override
  public void deleteNonExistingBuckets() {
    __db.assertNotSuspendingTransaction();
    // Deletes the buckets that stayed unmarked since the last markAllBucketsNonExist.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNonExistingBuckets.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteNonExistingBuckets.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public BucketEntity getBucketById(final String bucketId) {
    // The pooled query is acquired with one argument slot and released in the finally block below.
    final String _sql = "SELECT * FROM bucket WHERE bucket_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bucketId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bucketId);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly rather than copied, and it is closed in finally on every path.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Columns are looked up by name, so SELECT * column order does not matter; a missing column
      // throws.
      final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final BucketEntity _result;
      // Only the first row is read. No match returns null instead of throwing.
      if (_cursor.moveToFirst()) {
        final String _tmpBucketId;
        if (_cursor.isNull(_cursorIndexOfBucketId)) {
          _tmpBucketId = null;
        } else {
          _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final boolean _tmpIsEnabled;
        final int _tmp;
        // Any nonzero stored value reads as true; for example, 2 gives true.
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp != 0;
        final boolean _tmpIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp_1 != 0;
        _result = new BucketEntity(_tmpBucketId,_tmpPath,_tmpName,_tmpIsEnabled,_tmpIsExist);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isBucketEnabled(final String bucketId) {
    // An unknown bucket id yields false, the same result as a bucket that exists but is disabled.
    final String _sql = "SELECT is_enabled FROM bucket WHERE bucket_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bucketId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bucketId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        // Column index 0 is safe because the query selects only is_enabled.
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getEnabledBucketIds() {
    // Tests != 0 rather than = 1, so any nonzero flag counts as enabled, consistent with the
    // boolean reads.
    final String _sql = "SELECT bucket_id FROM bucket WHERE is_enabled != 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Sized to the row count up front; no rows yields an empty list, not null.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        // A NULL bucket_id is added as a null element rather than skipped.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Observable<List<BucketEntity>> getAllBucketsAsync() {
    final String _sql = "SELECT * FROM bucket";
    // Acquired once, outside the callable, because the observable reuses the same query for every
    // emission.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room re-runs the callable and emits a fresh list whenever the bucket table is invalidated.
    // Writes that touch only local_file or photo_attr do not trigger a new emission.
    return RxRoom.createObservable(__db, new String[] {"bucket"}, new Callable<List<BucketEntity>>() {
      @Override
      public List<BucketEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
          final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
          // Each run builds a new list from a new cursor, so earlier emissions are not mutated.
          final List<BucketEntity> _result = new ArrayList<BucketEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BucketEntity _item;
            final String _tmpBucketId;
            if (_cursor.isNull(_cursorIndexOfBucketId)) {
              _tmpBucketId = null;
            } else {
              _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
            }
            final String _tmpPath;
            if (_cursor.isNull(_cursorIndexOfPath)) {
              _tmpPath = null;
            } else {
              _tmpPath = _cursor.getString(_cursorIndexOfPath);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final boolean _tmpIsExist;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
            _tmpIsExist = _tmp_1 != 0;
            _item = new BucketEntity(_tmpBucketId,_tmpPath,_tmpName,_tmpIsEnabled,_tmpIsExist);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the query object stays alive for later runs.
          _cursor.close();
        }
      }

      // the query is shared by every re-run, so it is released only when the callable is collected
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void markBucketsExistByIds(final List<String> bucketIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Sets is_exist to 1 only for listed ids already in the table; ids with no row are ignored.
    _stringBuilder.append("UPDATE bucket SET is_exist = 1 WHERE bucket_id IN (");
    // one placeholder per id, then the closing suffix
    StringUtil.appendPlaceholders(_stringBuilder, bucketIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // Ids start at index 1 because this statement has no other parameter.
    int _argIndex = 1;
    for (String _item : bucketIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Runs the marking in its own transaction, separate from the clear and delete steps of the
    // sweep.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
