/*
 * Maps CollaboratorEntity objects to rows of the collaborator table and back through Android Room.
 * Writes go through two entity adapters (an insert that skips existing ids and an update matched
 * by id) and a set of reusable single statements, each run between beginTransaction and
 * endTransaction so that an exception before setTransactionSuccessful rolls the change back. Reads
 * bind an album id or collaborator ids, walk a cursor and rebuild each entity column by column.
 * Three reads share one album query and differ only in delivery: a coroutine Flow, an RxJava
 * Observable, and a one-shot list. Methods that take a list build their SQL at call time with one
 * placeholder per element.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.entity.CollaboratorEntity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Room implementation of CollaboratorDao over the collaborator table, keyed by id, in the form of
 * the sibling DAOs. Every write runs in its own transaction. is_exist is a soft-delete flag: the
 * mark methods set it to 0 and deleteNonExistingCollaborators removes the marked rows.
 */
public final class CollaboratorDao_Impl extends CollaboratorDao {
  /**
   * The database every statement here runs against; the Flow and Observable readers also rely on
   * its invalidation tracking of the collaborator table to know when to query again.
   */
  private final RoomDatabase __db;

  /**
   * Serves every call to insertCollaborators with the OR IGNORE statement defined below.
   */
  private final EntityInsertionAdapter<CollaboratorEntity> __insertionAdapterOfCollaboratorEntity;

  /**
   * Writes all nine columns of an entity over the row whose id equals the entity's own id.
   */
  private final EntityDeletionOrUpdateAdapter<CollaboratorEntity> __updateAdapterOfCollaboratorEntity;

  /**
   * Each shared statement belongs to one method, which acquires it, binds it, runs it and releases
   * it in a finally block, so later calls can reuse the same compiled object.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteCollaboratorsForAlbum;

  private final SharedSQLiteStatement __preparedStmtOfDeleteNonExistingCollaborators;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllCollaborators;

  private final SharedSQLiteStatement __preparedStmtOfMarkCollaboratorsNonExist;

  /**
   * Drops collaborators whose album has no live row in the album table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteCollaboratorsForNotExistedAlbums;

  /**
   * Builds every adapter and shared statement once for this database; each one only supplies its
   * SQL text and, for the adapters, how an entity is bound.
   */
  public CollaboratorDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCollaboratorEntity = new EntityInsertionAdapter<CollaboratorEntity>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE leaves an existing row as it is and gives -1 for it in the returned ids, so
        // callers update those rows afterwards.
        return "INSERT OR IGNORE INTO `collaborator` (`id`,`album_id`,`created_at`,`updated_at`,`phone_or_email`,`permission`,`first_opened_at`,`self_link`,`is_exist`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Parameters are bound in the order of the column list in createQuery, 1 through 9, so any
      // change to that list must be mirrored here; a null getter result goes in as SQL NULL.
      @Override
      public void bind(SupportSQLiteStatement statement, CollaboratorEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getAlbumId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAlbumId());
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
        if (entity.getPhoneOrEmail() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPhoneOrEmail());
        }
        if (entity.getPermission() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPermission());
        }
        if (entity.getFirstOpenedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getFirstOpenedAt());
        }
        if (entity.getSelfLink() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSelfLink());
        }
        // SQLite has no boolean column type, so true is stored as 1 and false as 0; the readers
        // below turn it back with a != 0 test.
        final int _tmp;
        _tmp = entity.isExist() ? 1 : 0;
        statement.bindLong(9, _tmp);
      }
    };
    this.__updateAdapterOfCollaboratorEntity = new EntityDeletionOrUpdateAdapter<CollaboratorEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE settles a uniqueness conflict raised by the new values by deleting the
        // conflicting row rather than failing. The id is bound twice from the same getter, once in
        // SET and once in WHERE, so an update never changes a row's key.
        return "UPDATE OR REPLACE `collaborator` SET `id` = ?,`album_id` = ?,`created_at` = ?,`updated_at` = ?,`phone_or_email` = ?,`permission` = ?,`first_opened_at` = ?,`self_link` = ?,`is_exist` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, CollaboratorEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getAlbumId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAlbumId());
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
        if (entity.getPhoneOrEmail() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPhoneOrEmail());
        }
        if (entity.getPermission() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPermission());
        }
        if (entity.getFirstOpenedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getFirstOpenedAt());
        }
        if (entity.getSelfLink() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSelfLink());
        }
        final int _tmp;
        _tmp = entity.isExist() ? 1 : 0;
        statement.bindLong(9, _tmp);
        // Parameter 10 is the WHERE id. A null id binds NULL, and id = NULL is true for no row, so
        // such an entity is not written.
        if (entity.getId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getId());
        }
      }
    };
    // A hard delete for one album, with no is_exist step before it.
    this.__preparedStmtOfDeleteCollaboratorsForAlbum = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM collaborator WHERE album_id = ?";
      }
    };
    // Runs over the whole table, so marks left for any number of albums by both mark methods are
    // all removed in one call.
    this.__preparedStmtOfDeleteNonExistingCollaborators = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM collaborator WHERE is_exist = 0";
      }
    };
    this.__preparedStmtOfDeleteAllCollaborators = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM collaborator";
      }
    };
    this.__preparedStmtOfMarkCollaboratorsNonExist = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE collaborator SET is_exist = 0 WHERE album_id = ?";
      }
    };
    // Reads the album table inside the same statement, so the outcome depends on that table's
    // is_exist values at the moment it runs: collaborators of an album marked 0 there are removed,
    // as are those of an album with no row at all.
    this.__preparedStmtOfDeleteCollaboratorsForNotExistedAlbums = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM collaborator WHERE album_id NOT IN (SELECT album_id FROM album WHERE is_exist = 1)";
      }
    };
  }

  /**
   * No type converters are needed, as every column maps to a String or to the integer is_exist
   * flag.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * The returned ids are in the same order as list, one per entity. All inserts share one
   * transaction, so an exception on any entity also undoes the inserts before it.
   */
  @Override
  public List<Long> insertCollaborators(final List<CollaboratorEntity> list) {
    // Room throws here if this blocking call is made from inside a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCollaboratorEntity.insertAndReturnIdsList(list);
      // Reached only when nothing threw; endTransaction then commits, and without this call it
      // would roll back instead.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * An entity whose id matches no row changes nothing and is not added, so new collaborators must
   * go through insertCollaborators. The whole list is written in one transaction.
   */
  @Override
  public void updateCollaborators(final List<CollaboratorEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCollaboratorEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * A null albumId binds NULL, and album_id = NULL matches nothing, so no row is removed.
   */
  @Override
  public void deleteCollaboratorsForAlbum(final String albumId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, or a new one if another call is holding it;
    // the release in finally returns it even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCollaboratorsForAlbum.acquire();
    int _argIndex = 1;
    if (albumId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, albumId);
    }
    // Binding happens before the transaction opens; only the execution runs inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteCollaboratorsForAlbum.release(_stmt);
    }
  }

  /**
   * Removes whatever is still marked at the moment it runs: a row marked by a mark method and then
   * written back with isExist true through updateCollaborators in between is kept.
   */
  @Override
  public void deleteNonExistingCollaborators() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNonExistingCollaborators.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteNonExistingCollaborators.release(_stmt);
    }
  }

  /**
   * Clears the table with no filter; open Flow and Observable readers of any album are invalidated
   * by it and query again, yielding empty lists.
   */
  @Override
  public void deleteAllCollaborators() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllCollaborators.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllCollaborators.release(_stmt);
    }
  }

  /**
   * Example: album A has rows x and y; after this call both have is_exist = 0 but still appear in
   * the three album readers, which do not filter on is_exist, until deleteNonExistingCollaborators
   * removes them. A null albumId marks nothing.
   */
  @Override
  public void markCollaboratorsNonExist(final String albumId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkCollaboratorsNonExist.acquire();
    int _argIndex = 1;
    if (albumId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, albumId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkCollaboratorsNonExist.release(_stmt);
    }
  }

  /**
   * Takes no argument and compares every collaborator row against the album table in a single
   * statement and a single transaction.
   */
  @Override
  public void deleteCollaboratorsForNotExistedAlbums() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCollaboratorsForNotExistedAlbums.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteCollaboratorsForNotExistedAlbums.release(_stmt);
    }
  }

  /**
   * The SQL text depends on the list size, so the statement is compiled per call here rather than
   * shared. Returns the number of rows deleted, which is lower than ids.size() when some ids have
   * no row, are null or repeat. Example: ids [a, b, a] with only a stored builds DELETE FROM
   * collaborator WHERE id IN (?,?,?) and returns 1.
   */
  @Override
  public int _deleteCollaboratorsByIdList(final List<String> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM collaborator WHERE id IN (");
    final int _inputSize = ids.size();
    // Appends one comma-separated ? per element, so the number of placeholders always matches the
    // number of values bound below.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Values are bound in list order starting at index 1, since SQLite parameter indexes are
    // 1-based; a null entry binds NULL and matches no id.
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The same soft delete as markCollaboratorsNonExist, but for several albums in one statement and
   * one transaction; null entries in albumIds match no album.
   */
  @Override
  public void markCollaboratorsNonExistByAlbumsIds(final List<String> albumIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE collaborator SET is_exist = 0 WHERE album_id IN (");
    final int _inputSize = albumIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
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

  /**
   * Hard-deletes the rows of every listed album in one statement; unlike
   * _deleteCollaboratorsByIdList it does not report how many rows went.
   */
  @Override
  public void deleteCollaboratorsForAlbums(final List<String> albumIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM collaborator WHERE album_id IN (");
    final int _inputSize = albumIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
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

  /**
   * The query is bound once and kept for the life of the Flow: after each write that touches the
   * collaborator table Room calls the Callable again, which reruns the same bound query. That is
   * why it is released in finalize rather than after each run.
   */
  @Override
  public Flow<List<CollaboratorEntity>> getCollaboratorEntityListFlow(final String albumId) {
    // created_at is a text column, so DESC orders by string comparison: "9" comes before "10".
    // Rows with NULL created_at come last, because SQLite ranks NULL below every other value.
    final String _sql = "SELECT * FROM collaborator WHERE album_id = ? ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (albumId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumId);
    }
    // false means the reads do not run inside a transaction; the table array names what Room
    // watches for changes.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"collaborator"}, new Callable<List<CollaboratorEntity>>() {
      @Override
      public List<CollaboratorEntity> call() throws Exception {
        // Column positions are looked up by name on every run, and a missing column throws rather
        // than letting a field be read from the wrong position.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfPhoneOrEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_or_email");
          final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
          final int _cursorIndexOfFirstOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_opened_at");
          final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
          final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
          // Presized to the row count so the list does not grow while it fills.
          final List<CollaboratorEntity> _result = new ArrayList<CollaboratorEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CollaboratorEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpAlbumId;
            if (_cursor.isNull(_cursorIndexOfAlbumId)) {
              _tmpAlbumId = null;
            } else {
              _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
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
            final String _tmpPhoneOrEmail;
            if (_cursor.isNull(_cursorIndexOfPhoneOrEmail)) {
              _tmpPhoneOrEmail = null;
            } else {
              _tmpPhoneOrEmail = _cursor.getString(_cursorIndexOfPhoneOrEmail);
            }
            final String _tmpPermission;
            if (_cursor.isNull(_cursorIndexOfPermission)) {
              _tmpPermission = null;
            } else {
              _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
            }
            final String _tmpFirstOpenedAt;
            if (_cursor.isNull(_cursorIndexOfFirstOpenedAt)) {
              _tmpFirstOpenedAt = null;
            } else {
              _tmpFirstOpenedAt = _cursor.getString(_cursorIndexOfFirstOpenedAt);
            }
            final String _tmpSelfLink;
            if (_cursor.isNull(_cursorIndexOfSelfLink)) {
              _tmpSelfLink = null;
            } else {
              _tmpSelfLink = _cursor.getString(_cursorIndexOfSelfLink);
            }
            final boolean _tmpIsExist;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsExist);
            // Read back as a boolean: 0 gives false and any other integer gives true.
            _tmpIsExist = _tmp != 0;
            // Arguments follow the table's column order; swapping two of these String values would
            // still compile and put the data into the wrong fields.
            _item = new CollaboratorEntity(_tmpId,_tmpAlbumId,_tmpCreatedAt,_tmpUpdatedAt,_tmpPhoneOrEmail,_tmpPermission,_tmpFirstOpenedAt,_tmpSelfLink,_tmpIsExist);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Runs when the Callable is garbage collected, which returns the query object that every
      // rerun has shared.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * The same query and row mapping as the Flow variant, delivered as an RxJava Observable that
   * emits again after each write to the collaborator table; the bound query is likewise held until
   * finalize.
   */
  @Override
  public Observable<List<CollaboratorEntity>> getCollaboratorEntityListObservable(final String albumId) {
    final String _sql = "SELECT * FROM collaborator WHERE album_id = ? ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (albumId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumId);
    }
    return RxRoom.createObservable(__db, false, new String[]{"collaborator"}, new Callable<List<CollaboratorEntity>>() {
      @Override
      public List<CollaboratorEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfPhoneOrEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_or_email");
          final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
          final int _cursorIndexOfFirstOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_opened_at");
          final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
          final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
          final List<CollaboratorEntity> _result = new ArrayList<CollaboratorEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CollaboratorEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpAlbumId;
            if (_cursor.isNull(_cursorIndexOfAlbumId)) {
              _tmpAlbumId = null;
            } else {
              _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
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
            final String _tmpPhoneOrEmail;
            if (_cursor.isNull(_cursorIndexOfPhoneOrEmail)) {
              _tmpPhoneOrEmail = null;
            } else {
              _tmpPhoneOrEmail = _cursor.getString(_cursorIndexOfPhoneOrEmail);
            }
            final String _tmpPermission;
            if (_cursor.isNull(_cursorIndexOfPermission)) {
              _tmpPermission = null;
            } else {
              _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
            }
            final String _tmpFirstOpenedAt;
            if (_cursor.isNull(_cursorIndexOfFirstOpenedAt)) {
              _tmpFirstOpenedAt = null;
            } else {
              _tmpFirstOpenedAt = _cursor.getString(_cursorIndexOfFirstOpenedAt);
            }
            final String _tmpSelfLink;
            if (_cursor.isNull(_cursorIndexOfSelfLink)) {
              _tmpSelfLink = null;
            } else {
              _tmpSelfLink = _cursor.getString(_cursorIndexOfSelfLink);
            }
            final boolean _tmpIsExist;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsExist);
            _tmpIsExist = _tmp != 0;
            _item = new CollaboratorEntity(_tmpId,_tmpAlbumId,_tmpCreatedAt,_tmpUpdatedAt,_tmpPhoneOrEmail,_tmpPermission,_tmpFirstOpenedAt,_tmpSelfLink,_tmpIsExist);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * A one-shot read on the calling thread with no change tracking, so the query object is released
   * as soon as the cursor is closed. An album with no rows, or a null albumId, gives an empty
   * list, never null.
   */
  @Override
  public List<CollaboratorEntity> getCollaboratorEntityList(final String albumId) {
    final String _sql = "SELECT * FROM collaborator WHERE album_id = ? ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (albumId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfPhoneOrEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_or_email");
      final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
      final int _cursorIndexOfFirstOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_opened_at");
      final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final List<CollaboratorEntity> _result = new ArrayList<CollaboratorEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CollaboratorEntity _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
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
        final String _tmpPhoneOrEmail;
        if (_cursor.isNull(_cursorIndexOfPhoneOrEmail)) {
          _tmpPhoneOrEmail = null;
        } else {
          _tmpPhoneOrEmail = _cursor.getString(_cursorIndexOfPhoneOrEmail);
        }
        final String _tmpPermission;
        if (_cursor.isNull(_cursorIndexOfPermission)) {
          _tmpPermission = null;
        } else {
          _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
        }
        final String _tmpFirstOpenedAt;
        if (_cursor.isNull(_cursorIndexOfFirstOpenedAt)) {
          _tmpFirstOpenedAt = null;
        } else {
          _tmpFirstOpenedAt = _cursor.getString(_cursorIndexOfFirstOpenedAt);
        }
        final String _tmpSelfLink;
        if (_cursor.isNull(_cursorIndexOfSelfLink)) {
          _tmpSelfLink = null;
        } else {
          _tmpSelfLink = _cursor.getString(_cursorIndexOfSelfLink);
        }
        final boolean _tmpIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp != 0;
        _item = new CollaboratorEntity(_tmpId,_tmpAlbumId,_tmpCreatedAt,_tmpUpdatedAt,_tmpPhoneOrEmail,_tmpPermission,_tmpFirstOpenedAt,_tmpSelfLink,_tmpIsExist);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released here because, unlike in the Flow and Observable readers, nothing runs this query
      // again.
      _statement.release();
    }
  }

  /**
   * Returns null when no row has this id, which includes a null id. Only the first row is read,
   * and as rows are keyed by id there is at most one.
   */
  @Override
  public CollaboratorEntity getCollaboratorById(final String id) {
    final String _sql = "SELECT * FROM collaborator WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfPhoneOrEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_or_email");
      final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
      final int _cursorIndexOfFirstOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_opened_at");
      final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final CollaboratorEntity _result;
      // moveToFirst is false on an empty cursor, which selects the null result.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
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
        final String _tmpPhoneOrEmail;
        if (_cursor.isNull(_cursorIndexOfPhoneOrEmail)) {
          _tmpPhoneOrEmail = null;
        } else {
          _tmpPhoneOrEmail = _cursor.getString(_cursorIndexOfPhoneOrEmail);
        }
        final String _tmpPermission;
        if (_cursor.isNull(_cursorIndexOfPermission)) {
          _tmpPermission = null;
        } else {
          _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
        }
        final String _tmpFirstOpenedAt;
        if (_cursor.isNull(_cursorIndexOfFirstOpenedAt)) {
          _tmpFirstOpenedAt = null;
        } else {
          _tmpFirstOpenedAt = _cursor.getString(_cursorIndexOfFirstOpenedAt);
        }
        final String _tmpSelfLink;
        if (_cursor.isNull(_cursorIndexOfSelfLink)) {
          _tmpSelfLink = null;
        } else {
          _tmpSelfLink = _cursor.getString(_cursorIndexOfSelfLink);
        }
        final boolean _tmpIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp != 0;
        _result = new CollaboratorEntity(_tmpId,_tmpAlbumId,_tmpCreatedAt,_tmpUpdatedAt,_tmpPhoneOrEmail,_tmpPermission,_tmpFirstOpenedAt,_tmpSelfLink,_tmpIsExist);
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
   * Builds one placeholder per id and takes a query object sized to that many arguments. Example:
   * ids [a, b] gives SELECT * FROM collaborator WHERE id IN (?,?) with a bound at 1 and b at 2.
   * The result has one entity per matching row, not per input id: missing ids are skipped, a
   * repeated id yields one entity, and with no ORDER BY the order is whatever the database returns
   * rather than the order of ids.
   */
  @Override
  public List<CollaboratorEntity> getCollaboratorsByIds(final List<String> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM collaborator WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The fixed part of the query takes no arguments, so the total is just the list size.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfPhoneOrEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_or_email");
      final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
      final int _cursorIndexOfFirstOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_opened_at");
      final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final List<CollaboratorEntity> _result = new ArrayList<CollaboratorEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CollaboratorEntity _item_1;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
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
        final String _tmpPhoneOrEmail;
        if (_cursor.isNull(_cursorIndexOfPhoneOrEmail)) {
          _tmpPhoneOrEmail = null;
        } else {
          _tmpPhoneOrEmail = _cursor.getString(_cursorIndexOfPhoneOrEmail);
        }
        final String _tmpPermission;
        if (_cursor.isNull(_cursorIndexOfPermission)) {
          _tmpPermission = null;
        } else {
          _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
        }
        final String _tmpFirstOpenedAt;
        if (_cursor.isNull(_cursorIndexOfFirstOpenedAt)) {
          _tmpFirstOpenedAt = null;
        } else {
          _tmpFirstOpenedAt = _cursor.getString(_cursorIndexOfFirstOpenedAt);
        }
        final String _tmpSelfLink;
        if (_cursor.isNull(_cursorIndexOfSelfLink)) {
          _tmpSelfLink = null;
        } else {
          _tmpSelfLink = _cursor.getString(_cursorIndexOfSelfLink);
        }
        final boolean _tmpIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp != 0;
        _item_1 = new CollaboratorEntity(_tmpId,_tmpAlbumId,_tmpCreatedAt,_tmpUpdatedAt,_tmpPhoneOrEmail,_tmpPermission,_tmpFirstOpenedAt,_tmpSelfLink,_tmpIsExist);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object returned even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
