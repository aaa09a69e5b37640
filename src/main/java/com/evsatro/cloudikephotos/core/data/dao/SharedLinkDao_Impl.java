/*
 * Stores and reads shared-link rows in the SQLite table shared_link through a Room database
 * handle, mapping each row to a SharedLinkEntity column by column. Inserts and updates go through
 * entity adapters, fixed-text statements are acquired from reusable wrappers and released after
 * each call, and statements with an IN list are compiled fresh per call because their text depends
 * on the list size. Every write runs in its own transaction. The marking methods set is_exist to 0
 * and deleteNonExistingSharedLinks removes exactly those rows, so a caller can mark stale links
 * first and purge them afterwards. Two list reads are exposed as an RxJava Observable and a Kotlin
 * Flow that re-run when shared_link changes.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import androidx.room.util.StringUtil;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;

import com.evsatro.cloudikephotos.core.data.entity.SharedLinkEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;


import io.reactivex.Observable;

/**
 * Implements the abstract SharedLinkDao by binding entity fields to positional SQL parameters and
 * reading results back through a Cursor.
 */
public final class SharedLinkDao_Impl extends SharedLinkDao {
  /**
   * Database that compiles every statement here and whose beginTransaction/endTransaction pair
   * wraps each write.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT OR IGNORE statement used by insertSharedLinks.
   */
  private final EntityInsertionAdapter<SharedLinkEntity> __insertionAdapterOfSharedLinkEntity;

  /**
   * Builds and binds the UPDATE OR REPLACE statement used by updateSharedLinks, one execution per
   * entity.
   */
  private final EntityDeletionOrUpdateAdapter<SharedLinkEntity> __updateAdapterOfSharedLinkEntity;

  /**
   * Reusable compiled statement for markSharedLinksNotExist; acquire hands out the cached
   * statement and release returns it for the next call.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkSharedLinksNotExist;

  /**
   * Reusable statement that clears is_exist on links whose album row has is_exist = 0.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkSharedLinksNotExistForNotExistedAlbums;

  /**
   * Reusable statement that deletes every link already marked is_exist = 0.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteNonExistingSharedLinks;

  /**
   * Reusable statement that deletes links not backed by an album row with is_exist = 1.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteSharedLinksForNonExistedAlbums;

  /**
   * Reusable statement that empties the shared_link table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllSharedLinks;

  /**
   * Creates the adapters and shared statements up front; none is compiled against the database
   * until it is first used.
   */
  public SharedLinkDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSharedLinkEntity = new EntityInsertionAdapter<SharedLinkEntity>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE makes a row that breaks a table constraint get skipped instead of aborting the
        // whole batch. The eleven columns listed here fix parameter positions 1 to 11, which the
        // bind method below must follow in the same order.
        return "INSERT OR IGNORE INTO `shared_link` (`album_id`,`access_type`,`created_at`,`updated_at`,`expires`,`permission`,`collaborators_count`,`self_link`,`public_link`,`is_exist`,`is_my_own`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SharedLinkEntity entity) {
        // bindString does not accept null, so each nullable field is checked and written as SQL
        // NULL when absent.
        if (entity.getAlbumId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAlbumId());
        }
        if (entity.getAccessType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAccessType());
        }
        if (entity.getCreatedAt() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCreatedAt());
        }
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUpdatedAt());
        }
        if (entity.getExpires() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getExpires());
        }
        if (entity.getPermission() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPermission());
        }
        // The count is a boxed Integer, so null is kept as NULL instead of becoming 0; a present
        // value is widened to long for bindLong.
        if (entity.getCollaboratorsCount() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getCollaboratorsCount());
        }
        if (entity.getSelfLink() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSelfLink());
        }
        if (entity.getPublicLink() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPublicLink());
        }
        final int _tmp;
        // SQLite has no boolean type, so flags are stored as integers: isExist true binds 1 and
        // false binds 0.
        _tmp = entity.isExist() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.isMyOwn() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
      }
    };
    this.__updateAdapterOfSharedLinkEntity = new EntityDeletionOrUpdateAdapter<SharedLinkEntity>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 11 set every column and parameter 12 selects the row. OR REPLACE means
        // that if the new values collide with a uniqueness constraint, the conflicting existing
        // row is removed rather than the update failing.
        return "UPDATE OR REPLACE `shared_link` SET `album_id` = ?,`access_type` = ?,`created_at` = ?,`updated_at` = ?,`expires` = ?,`permission` = ?,`collaborators_count` = ?,`self_link` = ?,`public_link` = ?,`is_exist` = ?,`is_my_own` = ? WHERE `album_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SharedLinkEntity entity) {
        if (entity.getAlbumId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAlbumId());
        }
        if (entity.getAccessType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAccessType());
        }
        if (entity.getCreatedAt() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCreatedAt());
        }
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUpdatedAt());
        }
        if (entity.getExpires() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getExpires());
        }
        if (entity.getPermission() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPermission());
        }
        if (entity.getCollaboratorsCount() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getCollaboratorsCount());
        }
        if (entity.getSelfLink() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSelfLink());
        }
        if (entity.getPublicLink() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPublicLink());
        }
        final int _tmp;
        _tmp = entity.isExist() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.isMyOwn() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        // The entity's album id is bound a second time for the WHERE clause, so an entity only
        // updates the row carrying its own album id. A null id binds NULL, and album_id = NULL
        // matches no row, so nothing is updated.
        if (entity.getAlbumId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getAlbumId());
        }
      }
    };
    this.__preparedStmtOfMarkSharedLinksNotExist = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single parameter is the is_my_own flag as 1 or 0, so one call marks either the
        // user's own links or the other links, never both.
        return "UPDATE shared_link SET is_exist = 0 WHERE is_my_own = ?";
      }
    };
    this.__preparedStmtOfMarkSharedLinksNotExistForNotExistedAlbums = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery reads the separate album table, so this only has an effect after album rows
        // have had their is_exist set to 0.
        return "UPDATE shared_link SET is_exist = 0 WHERE album_id IN (SELECT album_id FROM album WHERE is_exist = 0)";
      }
    };
    this.__preparedStmtOfDeleteNonExistingSharedLinks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM shared_link WHERE is_exist = 0";
      }
    };
    this.__preparedStmtOfDeleteSharedLinksForNonExistedAlbums = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // NOT IN also catches links whose album_id has no album row at all, not only albums marked
        // as gone. A link with a NULL album_id compares as unknown and is kept.
        return "DELETE FROM shared_link \n"
                + "        WHERE album_id NOT IN (SELECT album_id FROM album WHERE is_exist = 1)\n"
                + "    ";
      }
    };
    this.__preparedStmtOfDeleteAllSharedLinks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM shared_link";
      }
    };
  }

  /**
   * No custom type converters are needed, because every column maps to a String, an Integer or a
   * boolean.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<Long> insertSharedLinks(final List<SharedLinkEntity> sharedLinks) {
    // Blocking calls are refused while a coroutine-based Room transaction is active on this
    // thread, where they could deadlock.
    __db.assertNotSuspendingTransaction();
    // The whole list is inserted in one transaction, so a failure partway through leaves none of
    // the rows written.
    __db.beginTransaction();
    try {
      // The returned ids follow the order of the input list, one per entity. An empty list yields
      // an empty result.
      List<Long> _result = __insertionAdapterOfSharedLinkEntity.insertAndReturnIdsList(sharedLinks);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction in finally commits only when setTransactionSuccessful was reached, and
      // otherwise rolls back when an exception escaped.
      __db.endTransaction();
    }
  }

  @Override
  public void updateSharedLinks(final List<SharedLinkEntity> sharedLinks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the update once per entity inside the transaction. An entity with no matching
      // album_id changes nothing and is not inserted.
      __updateAdapterOfSharedLinkEntity.handleMultiple(sharedLinks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markSharedLinksNotExist(final boolean isMyOwn) {
    __db.assertNotSuspendingTransaction();
    // acquire returns the cached statement, or a new one if another caller holds it; the finally
    // block must release it so it can be reused.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSharedLinksNotExist.acquire();
    int _argIndex = 1;
    // The flag is converted to the stored form, so isMyOwn true binds 1 and matches rows where
    // is_my_own = 1.
    final int _tmp = isMyOwn ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, so the statement is returned to the wrapper only after
      // the transaction has closed.
      __preparedStmtOfMarkSharedLinksNotExist.release(_stmt);
    }
  }

  /**
   * Marks the links for the given albums as not existing, leaving rows in place for a later
   * delete.
   */
  @Override
  public void markSharedLinksNotExistByAlbumIds(final List<String> albumIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE shared_link SET is_exist = 0 WHERE album_id IN (");
    // Emits one placeholder per id: three ids give "IN (?,?,?)". SQLite accepts an empty "IN ()"
    // as always false, so an empty list updates nothing.
    StringUtil.appendPlaceholders(_stringBuilder, albumIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The SQL text changes with the list size, so the statement is compiled for each call instead
    // of coming from a shared wrapper.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : albumIds) {
      // Placeholders are filled in list order starting at 1. A null id binds NULL, which never
      // equals any album_id, so it matches no row.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The statement is fully bound before the transaction begins. The transaction covers only the
    // single execution.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markSharedLinksNotExistForNotExistedAlbums() {
    // Runs the album-table subquery update in a transaction, and the finally block returns the
    // statement to its wrapper.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSharedLinksNotExistForNotExistedAlbums.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkSharedLinksNotExistForNotExistedAlbums.release(_stmt);
    }
  }

  @Override
  public void deleteNonExistingSharedLinks() {
    // Deletes the rows that the marking methods flagged. If it is called before any marking, only
    // rows stored with is_exist false are removed.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNonExistingSharedLinks.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteNonExistingSharedLinks.release(_stmt);
    }
  }

  @Override
  public void deleteSharedLinksForNonExistedAlbums() {
    // Removes links that no existing album backs. Because it reads album.is_exist, the album table
    // must already reflect the current state when this runs.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSharedLinksForNonExistedAlbums.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSharedLinksForNonExistedAlbums.release(_stmt);
    }
  }

  /**
   * Deletes the links for the given album ids using the same per-call IN-list building as
   * markSharedLinksNotExistByAlbumIds. An empty list deletes nothing.
   */
  @Override
  public void deleteSharedLinkForAlbums(final List<String> albumIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM shared_link WHERE album_id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, albumIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Binding follows list order, so the first id fills placeholder 1; a null id matches no row.
    for (String _item : albumIds) {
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
  public void deleteAllSharedLinks() {
    // Removes every shared link in one statement, whatever the flag values.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllSharedLinks.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllSharedLinks.release(_stmt);
    }
  }

  @Override
  public Observable<List<SharedLinkEntity>> getSharedLinkEntityListObservable() {
    // created_at is stored as text, so DESC sorts by string comparison. The order is newest first
    // only if the stored strings compare the way their times do.
    final String _sql = "\n        SELECT shared_link.*\n        FROM shared_link\n        ORDER BY shared_link.created_at DESC\n    ";
    // This query has no parameters, so the argument count is 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom re-runs the callable and emits a fresh list whenever a write touches the shared_link
    // table, as long as the Observable is subscribed.
    return RxRoom.createObservable(__db, new String[]{"shared_link"}, new Callable<List<SharedLinkEntity>>() {
      @Override
      public List<SharedLinkEntity> call() throws Exception {
        // Each emission opens a new cursor over the same query object, which is why that query
        // lives for the life of the callable.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions are looked up by name once per run. getColumnIndexOrThrow throws if
          // the table has no such column, rather than reading a wrong index.
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfAccessType = CursorUtil.getColumnIndexOrThrow(_cursor, "access_type");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
          final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
          final int _cursorIndexOfCollaboratorsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "collaborators_count");
          final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
          final int _cursorIndexOfPublicLink = CursorUtil.getColumnIndexOrThrow(_cursor, "public_link");
          final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
          final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own");
          // The list is sized to the row count, so filling it needs no regrowth.
          final List<SharedLinkEntity> _result = new ArrayList<SharedLinkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SharedLinkEntity _item;
            final String _tmpAlbumId;
            if (_cursor.isNull(_cursorIndexOfAlbumId)) {
              _tmpAlbumId = null;
            } else {
              _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            }
            final String _tmpAccessType;
            if (_cursor.isNull(_cursorIndexOfAccessType)) {
              _tmpAccessType = null;
            } else {
              _tmpAccessType = _cursor.getString(_cursorIndexOfAccessType);
            }
            final String _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            }
            final String _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            }
            final String _tmpExpires;
            if (_cursor.isNull(_cursorIndexOfExpires)) {
              _tmpExpires = null;
            } else {
              _tmpExpires = _cursor.getString(_cursorIndexOfExpires);
            }
            final String _tmpPermission;
            if (_cursor.isNull(_cursorIndexOfPermission)) {
              _tmpPermission = null;
            } else {
              _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
            }
            // Read into a boxed Integer so a NULL column stays null instead of collapsing to 0.
            final Integer _tmpCollaboratorsCount;
            if (_cursor.isNull(_cursorIndexOfCollaboratorsCount)) {
              _tmpCollaboratorsCount = null;
            } else {
              _tmpCollaboratorsCount = _cursor.getInt(_cursorIndexOfCollaboratorsCount);
            }
            final String _tmpSelfLink;
            if (_cursor.isNull(_cursorIndexOfSelfLink)) {
              _tmpSelfLink = null;
            } else {
              _tmpSelfLink = _cursor.getString(_cursorIndexOfSelfLink);
            }
            final String _tmpPublicLink;
            if (_cursor.isNull(_cursorIndexOfPublicLink)) {
              _tmpPublicLink = null;
            } else {
              _tmpPublicLink = _cursor.getString(_cursorIndexOfPublicLink);
            }
            final boolean _tmpIsExist;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsExist);
            // Any nonzero stored integer reads as true, the inverse of the 1/0 written by the
            // adapters.
            _tmpIsExist = _tmp != 0;
            final boolean _tmpIsMyOwn;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsMyOwn);
            _tmpIsMyOwn = _tmp_1 != 0;
            // Constructor arguments follow the column order used by the insert, so a change to
            // SharedLinkEntity's constructor needs matching changes here.
            _item = new SharedLinkEntity(_tmpAlbumId,_tmpAccessType,_tmpCreatedAt,_tmpUpdatedAt,_tmpExpires,_tmpPermission,_tmpCollaboratorsCount,_tmpSelfLink,_tmpPublicLink,_tmpIsExist,_tmpIsMyOwn);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run; the query stays bound for later re-runs.
          _cursor.close();
        }
      }

      // The query is reused across re-runs and cannot be released after one run, so it is released
      // when the callable is garbage collected.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns every link whose album_id is in the list, in whatever order SQLite yields them,
   * because the query has no ORDER BY.
   */
  @Override
  public List<SharedLinkEntity> getLinksByAlbumIds(final List<String> albumIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM shared_link WHERE album_id IN (");
    final int _inputSize = albumIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the number of placeholders, so RoomSQLiteQuery.acquire reserves
    // exactly one binding slot per id.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : albumIds) {
      // A null id binds NULL and matches no row, so it adds nothing to the result.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The check runs after binding but before any database access, so a refused call opens no
    // cursor.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfAccessType = CursorUtil.getColumnIndexOrThrow(_cursor, "access_type");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
      final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
      final int _cursorIndexOfCollaboratorsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "collaborators_count");
      final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
      final int _cursorIndexOfPublicLink = CursorUtil.getColumnIndexOrThrow(_cursor, "public_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own");
      // An empty id list or no matches gives an empty list, never null.
      final List<SharedLinkEntity> _result = new ArrayList<SharedLinkEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SharedLinkEntity _item_1;
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        final String _tmpAccessType;
        if (_cursor.isNull(_cursorIndexOfAccessType)) {
          _tmpAccessType = null;
        } else {
          _tmpAccessType = _cursor.getString(_cursorIndexOfAccessType);
        }
        final String _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        }
        final String _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
        }
        final String _tmpExpires;
        if (_cursor.isNull(_cursorIndexOfExpires)) {
          _tmpExpires = null;
        } else {
          _tmpExpires = _cursor.getString(_cursorIndexOfExpires);
        }
        final String _tmpPermission;
        if (_cursor.isNull(_cursorIndexOfPermission)) {
          _tmpPermission = null;
        } else {
          _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
        }
        final Integer _tmpCollaboratorsCount;
        if (_cursor.isNull(_cursorIndexOfCollaboratorsCount)) {
          _tmpCollaboratorsCount = null;
        } else {
          _tmpCollaboratorsCount = _cursor.getInt(_cursorIndexOfCollaboratorsCount);
        }
        final String _tmpSelfLink;
        if (_cursor.isNull(_cursorIndexOfSelfLink)) {
          _tmpSelfLink = null;
        } else {
          _tmpSelfLink = _cursor.getString(_cursorIndexOfSelfLink);
        }
        final String _tmpPublicLink;
        if (_cursor.isNull(_cursorIndexOfPublicLink)) {
          _tmpPublicLink = null;
        } else {
          _tmpPublicLink = _cursor.getString(_cursorIndexOfPublicLink);
        }
        final boolean _tmpIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp != 0;
        final boolean _tmpIsMyOwn;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsMyOwn);
        _tmpIsMyOwn = _tmp_1 != 0;
        // Each row becomes a new entity with the same field mapping as the observable query.
        _item_1 = new SharedLinkEntity(_tmpAlbumId,_tmpAccessType,_tmpCreatedAt,_tmpUpdatedAt,_tmpExpires,_tmpPermission,_tmpCollaboratorsCount,_tmpSelfLink,_tmpPublicLink,_tmpIsExist,_tmpIsMyOwn);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query both sit in finally, so they also run
      // when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns at most one link. If several rows share the album id, only the first one the cursor
   * returns is mapped.
   */
  @Override
  public SharedLinkEntity getLinkByAlbumId(final String albumId) {
    final String _sql = "SELECT * FROM shared_link WHERE album_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null albumId binds NULL, and album_id = NULL never matches, so the method then returns
    // null.
    if (albumId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfAccessType = CursorUtil.getColumnIndexOrThrow(_cursor, "access_type");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
      final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
      final int _cursorIndexOfCollaboratorsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "collaborators_count");
      final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
      final int _cursorIndexOfPublicLink = CursorUtil.getColumnIndexOrThrow(_cursor, "public_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own");
      final SharedLinkEntity _result;
      // moveToFirst is false on an empty result, which makes the method return null instead of
      // throwing.
      if (_cursor.moveToFirst()) {
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        final String _tmpAccessType;
        if (_cursor.isNull(_cursorIndexOfAccessType)) {
          _tmpAccessType = null;
        } else {
          _tmpAccessType = _cursor.getString(_cursorIndexOfAccessType);
        }
        final String _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        }
        final String _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
        }
        final String _tmpExpires;
        if (_cursor.isNull(_cursorIndexOfExpires)) {
          _tmpExpires = null;
        } else {
          _tmpExpires = _cursor.getString(_cursorIndexOfExpires);
        }
        final String _tmpPermission;
        if (_cursor.isNull(_cursorIndexOfPermission)) {
          _tmpPermission = null;
        } else {
          _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
        }
        final Integer _tmpCollaboratorsCount;
        if (_cursor.isNull(_cursorIndexOfCollaboratorsCount)) {
          _tmpCollaboratorsCount = null;
        } else {
          _tmpCollaboratorsCount = _cursor.getInt(_cursorIndexOfCollaboratorsCount);
        }
        final String _tmpSelfLink;
        if (_cursor.isNull(_cursorIndexOfSelfLink)) {
          _tmpSelfLink = null;
        } else {
          _tmpSelfLink = _cursor.getString(_cursorIndexOfSelfLink);
        }
        final String _tmpPublicLink;
        if (_cursor.isNull(_cursorIndexOfPublicLink)) {
          _tmpPublicLink = null;
        } else {
          _tmpPublicLink = _cursor.getString(_cursorIndexOfPublicLink);
        }
        final boolean _tmpIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp != 0;
        final boolean _tmpIsMyOwn;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsMyOwn);
        _tmpIsMyOwn = _tmp_1 != 0;
        // The same column-to-constructor mapping as the list queries, applied to the first row
        // only.
        _result = new SharedLinkEntity(_tmpAlbumId,_tmpAccessType,_tmpCreatedAt,_tmpUpdatedAt,_tmpExpires,_tmpPermission,_tmpCollaboratorsCount,_tmpSelfLink,_tmpPublicLink,_tmpIsExist,_tmpIsMyOwn);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Coroutine counterpart of getSharedLinkEntityListObservable with the same SQL and mapping.
   * CoroutinesRoom re-runs it when shared_link changes, while the Flow is being collected.
   */
  @Override
  public kotlinx.coroutines.flow.Flow<List<SharedLinkEntity>> getSharedLinkEntityListFlow(
      ) {
    final String _sql = "\n        SELECT shared_link.*\n        FROM shared_link\n        ORDER BY shared_link.created_at DESC\n    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument runs each re-query outside a transaction, and the table array names what
    // the invalidation tracker watches.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"shared_link"}, new Callable<List<SharedLinkEntity>>() {
      @Override
      public List<SharedLinkEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfAccessType = CursorUtil.getColumnIndexOrThrow(_cursor, "access_type");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
          final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
          final int _cursorIndexOfCollaboratorsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "collaborators_count");
          final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
          final int _cursorIndexOfPublicLink = CursorUtil.getColumnIndexOrThrow(_cursor, "public_link");
          final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
          final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own");
          // Each emission builds a new list, so lists already handed to collectors are not
          // modified later.
          final List<SharedLinkEntity> _result = new ArrayList<SharedLinkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SharedLinkEntity _item;
            final String _tmpAlbumId;
            if (_cursor.isNull(_cursorIndexOfAlbumId)) {
              _tmpAlbumId = null;
            } else {
              _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            }
            final String _tmpAccessType;
            if (_cursor.isNull(_cursorIndexOfAccessType)) {
              _tmpAccessType = null;
            } else {
              _tmpAccessType = _cursor.getString(_cursorIndexOfAccessType);
            }
            final String _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            }
            final String _tmpUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            }
            final String _tmpExpires;
            if (_cursor.isNull(_cursorIndexOfExpires)) {
              _tmpExpires = null;
            } else {
              _tmpExpires = _cursor.getString(_cursorIndexOfExpires);
            }
            final String _tmpPermission;
            if (_cursor.isNull(_cursorIndexOfPermission)) {
              _tmpPermission = null;
            } else {
              _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
            }
            final Integer _tmpCollaboratorsCount;
            if (_cursor.isNull(_cursorIndexOfCollaboratorsCount)) {
              _tmpCollaboratorsCount = null;
            } else {
              _tmpCollaboratorsCount = _cursor.getInt(_cursorIndexOfCollaboratorsCount);
            }
            final String _tmpSelfLink;
            if (_cursor.isNull(_cursorIndexOfSelfLink)) {
              _tmpSelfLink = null;
            } else {
              _tmpSelfLink = _cursor.getString(_cursorIndexOfSelfLink);
            }
            final String _tmpPublicLink;
            if (_cursor.isNull(_cursorIndexOfPublicLink)) {
              _tmpPublicLink = null;
            } else {
              _tmpPublicLink = _cursor.getString(_cursorIndexOfPublicLink);
            }
            final boolean _tmpIsExist;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsExist);
            _tmpIsExist = _tmp != 0;
            final boolean _tmpIsMyOwn;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsMyOwn);
            _tmpIsMyOwn = _tmp_1 != 0;
            _item = new SharedLinkEntity(_tmpAlbumId,_tmpAccessType,_tmpCreatedAt,_tmpUpdatedAt,_tmpExpires,_tmpPermission,_tmpCollaboratorsCount,_tmpSelfLink,_tmpPublicLink,_tmpIsExist,_tmpIsMyOwn);
            _result.add(_item);
          }
          return _result;
        } finally {
          // As in the observable version, only the cursor is closed per run and the query remains
          // for re-runs.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Returns the pooled query once the callable is garbage collected and no further re-runs
        // can happen.
        _statement.release();
      }
    });
  }
}
