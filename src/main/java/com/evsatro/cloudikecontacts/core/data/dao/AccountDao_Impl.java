/*
 * Stores, updates and reads account rows in the `accounts` table. The constructor prepares one
 * insertion adapter and five reusable statements; each write method binds its arguments, runs one
 * statement inside its own transaction and, for reusable statements, returns it to the cache
 * afterwards. The two list-based updates build an `IN (...)` clause per call, so they compile a
 * fresh statement each time. Reads map cursor rows into `AccountEntity` objects, and
 * `getAllAccountsAsync` reruns its query whenever the `accounts` table changes. Calling
 * `markAllAccountsNonExist`, then `markAccountsExistByIds`, then `deleteNonExistingAccounts`
 * removes every account whose id was not in the list passed to the middle call.
 */
package com.evsatro.cloudikecontacts.core.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import io.reactivex.Observable;

import java.util.concurrent.Callable;

public final class AccountDao_Impl extends AccountDao {
  /**
   * Every statement, transaction and query in this class runs against this one database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AccountEntity> __insertionAdapterOfAccountEntity;

  /**
   * Each SharedSQLiteStatement caches a compiled statement; acquire must always be paired with
   * release, as the finally blocks below do.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetAccountEnabledById;

  private final SharedSQLiteStatement __preparedStmtOfSetAllAccountsEnabled;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllAccountsNonExist;

  private final SharedSQLiteStatement __preparedStmtOfDeleteNonExistingAccounts;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AccountDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccountEntity = new EntityInsertionAdapter<AccountEntity>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE leaves an existing row with the same id untouched, so a changed name or
        // contact count is not written for an account already stored.
        return "INSERT OR IGNORE INTO `accounts` (`id`,`type`,`name`,`contact_count`,`is_enabled`,`is_exist`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AccountEntity entity) {
        // Binding NULL into these NOT NULL columns is a constraint violation, which the IGNORE
        // conflict rule resolves by silently skipping that row.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getType());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        statement.bindLong(4, entity.getContactCount());
        // Booleans are stored as 1 or 0, which the readers below turn back into true for any
        // non-zero value.
        final int _tmp = entity.isEnabled() ? 1 : 0;
        statement.bindLong(5, _tmp);
        final int _tmp_1 = entity.isExist() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
      }
    };
    this.__preparedStmtOfSetAccountEnabledById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE accounts SET is_enabled = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetAllAccountsEnabled = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE accounts SET is_enabled = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAllAccountsNonExist = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No parameters: every row is flagged, including rows already flagged.
        final String _query = "UPDATE accounts SET is_exist = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteNonExistingAccounts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM accounts WHERE is_exist = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM accounts";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAccountsIgnoreExisting(final List<AccountEntity> accounts) {
    // Refuses to run while a coroutine-based transaction is suspended on this database, since this
    // blocking call would bypass it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction, so if any row throws, none of the rows are
      // committed.
      __insertionAdapterOfAccountEntity.insert(accounts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setAccountEnabledById(final String id, final boolean enabled) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetAccountEnabledById.acquire();
    // Placeholders are numbered in SQL order: the flag is ?1 and the id is ?2.
    int _argIndex = 1;
    final int _tmp = enabled ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    // A null id binds NULL, and because `id = NULL` is never true in SQL, no row is updated.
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
      // Releasing in finally returns the statement to the cache even when the update throws.
      __preparedStmtOfSetAccountEnabledById.release(_stmt);
    }
  }

  @Override
  public void setAllAccountsEnabled(final boolean enabled) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetAllAccountsEnabled.acquire();
    int _argIndex = 1;
    final int _tmp = enabled ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetAllAccountsEnabled.release(_stmt);
    }
  }

  @Override
  public void markAllAccountsNonExist() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllAccountsNonExist.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllAccountsNonExist.release(_stmt);
    }
  }

  @Override
  public void markAccountsExistByIds(final List<String> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("UPDATE accounts SET is_exist = 1 WHERE id IN (");
    // One placeholder per id, so three ids give `IN (?,?,?)`; the SQL text changes with the list
    // size, which is why this statement is compiled each call.
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : ids) {
      // A null entry binds NULL, which can match no id in an IN list.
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
  public void setAccountsEnabledByAccountType(final boolean enabled, final List<String> types) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("UPDATE accounts SET is_enabled = ? WHERE type IN (");
    StringUtil.appendPlaceholders(_stringBuilder, types.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    final int _tmp = enabled ? 1 : 0;
    // The flag takes ?1, so type values start at ?2; for types ["a", "b"] they bind to ?2 and ?3.
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    for (String _item : types) {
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
  public void deleteNonExistingAccounts() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNonExistingAccounts.acquire();
    __db.beginTransaction();
    try {
      // Deletes exactly the rows whose is_exist flag is still 0.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteNonExistingAccounts.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes all rows while leaving the table and its index in place.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Observable<List<AccountEntity>> getAllAccountsAsync() {
    final String _sql = "SELECT `accounts`.`id` AS `id`, `accounts`.`type` AS `type`, `accounts`.`name` AS `name`, `accounts`.`contact_count` AS `contact_count`, `accounts`.`is_enabled` AS `is_enabled`, `accounts`.`is_exist` AS `is_exist` FROM accounts";
    // The pooled query holds no arguments and is reused for every emission of the observable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom subscribes to invalidations of accounts and calls the Callable again after each
    // change, emitting a new list each time.
    return RxRoom.createObservable(__db, false, new String[]{"accounts"}, new Callable<List<AccountEntity>>() {
      @Override
      public void finalize() {
        // The query is released only when the Callable is finalized, because every rerun reuses it
        // and it cannot go back to the pool after one call.
        _statement.release();
      }

      @Override
      public List<AccountEntity> call() throws Exception {
        // Columns are read by position 0 to 5, which relies on the fixed column order of the
        // SELECT above.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // The row count sets the list's initial capacity; an empty table yields an empty list,
          // not null.
          final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AccountEntity _item;
            final String _tmpId;
            if (_cursor.isNull(0)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(0);
            }
            final String _tmpType;
            if (_cursor.isNull(1)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(1);
            }
            final String _tmpName;
            if (_cursor.isNull(2)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(2);
            }
            final int _tmpContactCount;
            _tmpContactCount = _cursor.getInt(3);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(4);
            // Any non-zero stored value reads as true, not only 1.
            _tmpIsEnabled = _tmp != 0;
            final boolean _tmpIsExist;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(5);
            _tmpIsExist = _tmp_1 != 0;
            _item = new AccountEntity(_tmpId,_tmpType,_tmpName,_tmpContactCount,_tmpIsEnabled,_tmpIsExist);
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
  public AccountEntity getAccountById(final String id) {
    final String _sql = "SELECT * FROM accounts WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // The blocking query must not run while a coroutine transaction is suspended.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // SELECT * does not spell out column order, so each index is looked up by name and a missing
      // column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfContactCount = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_count");
      final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final AccountEntity _result;
      // Only the first row is read; since id is the primary key there is at most one, and no match
      // returns null.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpContactCount;
        _tmpContactCount = _cursor.getInt(_cursorIndexOfContactCount);
        final boolean _tmpIsEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp != 0;
        final boolean _tmpIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp_1 != 0;
        _result = new AccountEntity(_tmpId,_tmpType,_tmpName,_tmpContactCount,_tmpIsEnabled,_tmpIsExist);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The pooled query is released after the cursor is closed, on both the normal and the
      // failing path.
      _statement.release();
    }
  }

  @Override
  public List<String> getEnabledAccountIds() {
    // Any non-zero is_enabled counts as enabled, matching how the flag is read elsewhere.
    final String _sql = "SELECT id FROM accounts WHERE is_enabled != 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // The ids come back in the order SQLite returns them, which this query does not fix.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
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
  public boolean isAccountEnabled(final String id) {
    final String _sql = "SELECT is_enabled FROM accounts WHERE id = ?";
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
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // A missing id returns false, the same answer as a disabled account, so callers cannot
        // tell the two apart.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
