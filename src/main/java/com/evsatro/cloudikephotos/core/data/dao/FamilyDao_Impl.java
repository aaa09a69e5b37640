/*
 * Maps Family and family-member entities to and from the `family` and `family_member` tables of a
 * Room database. Two INSERT OR IGNORE adapters turn entity getters into bound parameters. Three
 * reusable DELETE statements clear a table or remove one member. Cursor-reading methods rebuild
 * entities from rows, using the same column names and null rules that the adapters write. Blocking
 * methods run on the calling thread, and each write opens its own transaction on the shared
 * database. The two Observable methods re-run their query whenever Room reports a change to the
 * table they watch.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity;
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Observable;

public final class FamilyDao_Impl extends FamilyDao {
  /**
   * Shared database that every statement, cursor and transaction below goes through; the adapters
   * and statements are built on it in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Writes one FamilyEntity per insert; because of OR IGNORE, a row that breaks a table constraint
   * is skipped and the stored row stays unchanged, with no exception.
   */
  private final EntityInsertionAdapter<FamilyEntity> __insertionAdapterOfFamilyEntity;

  private final EntityInsertionAdapter<FamilyMemberEntity> __insertionAdapterOfFamilyMemberEntity;

  /**
   * Compiled once and handed out by acquire/release, so repeated deletes reuse the same statement
   * instead of preparing new SQL each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteFamilyMemberById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllFamilies;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllFamilyMembers;

  public FamilyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFamilyEntity = new EntityInsertionAdapter<FamilyEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder indexes used in bind: family_id is 1 and
        // family_invite_expires_at is 9, so adding a column means changing both.
        return "INSERT OR IGNORE INTO `family` (`family_id`,`family_name`,`family_owner_id`,`family_is_opened`,`shared_user_id`,`family_created_at`,`family_updated_at`,`family_invite_hash`,`family_invite_expires_at`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, FamilyEntity value) {
        // Reference-typed fields are checked first and bound as SQL NULL when absent; the
        // primitive long and boolean fields further down are always bound as numbers.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getName());
        }
        statement.bindLong(3, value.getOwnerId());
        final int _tmp;
        // The boolean is stored as an integer, 1 or 0; the readers below turn any non-zero value
        // back into true.
        _tmp = value.isOpened() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, value.getSharedUserId());
        statement.bindLong(6, value.getCreatedAt());
        statement.bindLong(7, value.getUpdatedAt());
        if (value.getInviteHash() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getInviteHash());
        }
        // The expiry is a boxed Long, so a missing value is stored as NULL rather than 0, and the
        // readers restore it as null.
        if (value.getInviteExpiresAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, value.getInviteExpiresAt());
        }
      }
    };
    this.__insertionAdapterOfFamilyMemberEntity = new EntityInsertionAdapter<FamilyMemberEntity>(__db) {
      @Override
      public String createQuery() {
        // The five placeholders follow this column list; bind below fills them in the same order.
        return "INSERT OR IGNORE INTO `family_member` (`member_id`,`member_name`,`member_user_id`,`member_family_id`,`member_role`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, FamilyMemberEntity value) {
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getName());
        }
        // The user id is a primitive long, so it is always bound and can never be NULL.
        statement.bindLong(3, value.getUserId());
        if (value.getFamilyId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getFamilyId());
        }
        if (value.getRole() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getRole());
        }
      }
    };
    this.__preparedStmtOfDeleteFamilyMemberById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // In SQLite, == means the same as =, so this deletes exactly the rows whose member_id
        // equals the bound value.
        final String _query = "DELETE FROM family_member WHERE member_id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllFamilies = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM family";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllFamilyMembers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM family_member";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list because every column maps directly to a string, long or integer flag, so
   * no type converters are involved.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void clearFamily() {
    __db.beginTransaction();
    try {
      super.clearFamily();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllFamilies() {
    // Throws if called from inside one of Room's suspending transactions, where this blocking call
    // should not run.
    __db.assertNotSuspendingTransaction();
    // The acquired statement is released in the finally block even if execution throws, so later
    // callers can reuse it; release runs after endTransaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllFamilies.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllFamilies.release(_stmt);
    }
  }

  @Override
  public void deleteAllFamilyMembers() {
    // Same steps as deleteAllFamilies, applied to the member table instead.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllFamilyMembers.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllFamilyMembers.release(_stmt);
    }
  }

  @Override
  public void deleteFamilyMemberById(String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFamilyMemberById.acquire();
    // The query has one placeholder, so the id always goes to index 1.
    int _argIndex = 1;
    // A null id binds NULL, and in SQL `member_id == NULL` is never true, so a null id deletes no
    // rows and raises no error.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFamilyMemberById.release(_stmt);
    }
  }

  @Override
  public List<FamilyEntity> getAllFamilies() {
    final String _sql = "SELECT * FROM family";
    // The 0 is the number of bind arguments; the pooled query object is released in finally once
    // the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up by name once before the loop; a missing column throws here
      // instead of giving wrong values later.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "family_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "family_name");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "family_owner_id");
      final int _cursorIndexOfIsOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "family_is_opened");
      final int _cursorIndexOfSharedUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_user_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_updated_at");
      final int _cursorIndexOfInviteHash = CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_hash");
      final int _cursorIndexOfInviteExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_expires_at");
      // The list is sized from the row count; an empty table gives an empty list, never null.
      final List<FamilyEntity> _result = new ArrayList<FamilyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FamilyEntity _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final long _tmpOwnerId;
        _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
        final boolean _tmpIsOpened;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsOpened);
        // For example, a stored 1 gives true and 0 gives false.
        _tmpIsOpened = _tmp != 0;
        final long _tmpSharedUserId;
        _tmpSharedUserId = _cursor.getLong(_cursorIndexOfSharedUserId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final String _tmpInviteHash;
        if (_cursor.isNull(_cursorIndexOfInviteHash)) {
          _tmpInviteHash = null;
        } else {
          _tmpInviteHash = _cursor.getString(_cursorIndexOfInviteHash);
        }
        // A boxed Long keeps a NULL column as null; reading it with getLong alone would give 0.
        final Long _tmpInviteExpiresAt;
        if (_cursor.isNull(_cursorIndexOfInviteExpiresAt)) {
          _tmpInviteExpiresAt = null;
        } else {
          _tmpInviteExpiresAt = _cursor.getLong(_cursorIndexOfInviteExpiresAt);
        }
        _item = new FamilyEntity(_tmpId,_tmpName,_tmpOwnerId,_tmpIsOpened,_tmpSharedUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpInviteHash,_tmpInviteExpiresAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FamilyEntity getFamily() {
    final String _sql = "SELECT * FROM family";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "family_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "family_name");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "family_owner_id");
      final int _cursorIndexOfIsOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "family_is_opened");
      final int _cursorIndexOfSharedUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_user_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_updated_at");
      final int _cursorIndexOfInviteHash = CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_hash");
      final int _cursorIndexOfInviteExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_expires_at");
      final FamilyEntity _result;
      // If the table is empty, moveToFirst is false and the method returns null. Callers must
      // handle that case, unlike with the list methods.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final long _tmpOwnerId;
        _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
        final boolean _tmpIsOpened;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsOpened);
        _tmpIsOpened = _tmp != 0;
        final long _tmpSharedUserId;
        _tmpSharedUserId = _cursor.getLong(_cursorIndexOfSharedUserId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final String _tmpInviteHash;
        if (_cursor.isNull(_cursorIndexOfInviteHash)) {
          _tmpInviteHash = null;
        } else {
          _tmpInviteHash = _cursor.getString(_cursorIndexOfInviteHash);
        }
        final Long _tmpInviteExpiresAt;
        if (_cursor.isNull(_cursorIndexOfInviteExpiresAt)) {
          _tmpInviteExpiresAt = null;
        } else {
          _tmpInviteExpiresAt = _cursor.getLong(_cursorIndexOfInviteExpiresAt);
        }
        _result = new FamilyEntity(_tmpId,_tmpName,_tmpOwnerId,_tmpIsOpened,_tmpSharedUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpInviteHash,_tmpInviteExpiresAt);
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
  public Observable<List<FamilyEntity>> getFamilyAsyncNullSafe() {
    final String _sql = "SELECT * FROM family";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Callable runs when the Observable is subscribed to and again each time Room marks the
    // family table as changed, so every emission is a fresh read.
    return RxRoom.createObservable(__db, new String[]{"family"}, new Callable<List<FamilyEntity>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<FamilyEntity> call() throws Exception {
        // Only the cursor is closed after each run; the statement stays usable for the next change
        // notification.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "family_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "family_name");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "family_owner_id");
          final int _cursorIndexOfIsOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "family_is_opened");
          final int _cursorIndexOfSharedUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_user_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_updated_at");
          final int _cursorIndexOfInviteHash = CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_hash");
          final int _cursorIndexOfInviteExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_expires_at");
          final List<FamilyEntity> _result = new ArrayList<FamilyEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FamilyEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final long _tmpOwnerId;
            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
            final boolean _tmpIsOpened;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsOpened);
            _tmpIsOpened = _tmp != 0;
            final long _tmpSharedUserId;
            _tmpSharedUserId = _cursor.getLong(_cursorIndexOfSharedUserId);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpInviteHash;
            if (_cursor.isNull(_cursorIndexOfInviteHash)) {
              _tmpInviteHash = null;
            } else {
              _tmpInviteHash = _cursor.getString(_cursorIndexOfInviteHash);
            }
            final Long _tmpInviteExpiresAt;
            if (_cursor.isNull(_cursorIndexOfInviteExpiresAt)) {
              _tmpInviteExpiresAt = null;
            } else {
              _tmpInviteExpiresAt = _cursor.getLong(_cursorIndexOfInviteExpiresAt);
            }
            _item = new FamilyEntity(_tmpId,_tmpName,_tmpOwnerId,_tmpIsOpened,_tmpSharedUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpInviteHash,_tmpInviteExpiresAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Observable<List<FamilyMemberEntity>> getFamilyMembersAsync() {
    final String _sql = "SELECT * FROM family_member";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createObservable(__db, new String[]{"family_member"}, new Callable<List<FamilyMemberEntity>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<FamilyMemberEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // These column names must match the ones the member insert adapter writes, or this
          // lookup throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "member_name");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_user_id");
          final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_family_id");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "member_role");
          final List<FamilyMemberEntity> _result = new ArrayList<FamilyMemberEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FamilyMemberEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpFamilyId;
            if (_cursor.isNull(_cursorIndexOfFamilyId)) {
              _tmpFamilyId = null;
            } else {
              _tmpFamilyId = _cursor.getString(_cursorIndexOfFamilyId);
            }
            final String _tmpRole;
            if (_cursor.isNull(_cursorIndexOfRole)) {
              _tmpRole = null;
            } else {
              _tmpRole = _cursor.getString(_cursorIndexOfRole);
            }
            // The constructor arguments are in the same order as the columns were read: id, name,
            // user id, family id, role.
            _item = new FamilyMemberEntity(_tmpId,_tmpName,_tmpUserId,_tmpFamilyId,_tmpRole);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public void insertFamilyIgnoreExisting(FamilyEntity family) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A single insert inside its own transaction; a conflicting family row is skipped silently
      // because of OR IGNORE.
      __insertionAdapterOfFamilyEntity.insert(family);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertFamilyMembersIgnoreExisting(List<FamilyMemberEntity> members) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All members are written in one transaction, so an exception leaves none of them stored.
      // Conflicting rows are skipped one by one while the others are still inserted, and an empty
      // list inserts nothing.
      __insertionAdapterOfFamilyMemberEntity.insert(members);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
