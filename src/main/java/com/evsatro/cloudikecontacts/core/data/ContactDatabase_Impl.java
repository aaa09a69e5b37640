package com.evsatro.cloudikecontacts.core.data;

import android.content.Context;

import androidx.activity.e_2;
import androidx.activity.m_2;
import androidx.room.RoomDatabase;
import androidx.room.i_2;
import androidx.room.p_2;
import androidx.room.y;

import com.evsatro.cloudikecontacts.core.data.dao.AccountDao;
import com.evsatro.cloudikecontacts.core.data.dao.AccountDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import n1.d;

/**
 * Sets up the single `accounts` table and hands out one shared AccountDao. The CREATE statements,
 * the validation map and the identity hash must all change together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDatabase_Impl extends ContactDatabase {
  // Volatile so that the unlocked first check in accountDao() sees a fully built DAO published by
  // another thread.
  private volatile AccountDao _accountDao;

  @Override
  public q1.c_2 createOpenHelper(i_2 config) {
    final y _openCallback = new y(config, new y.a_2(1) {
      @Override
      public void createAllTables(final q1.b_2 db) {
        db.l("CREATE TABLE IF NOT EXISTS `accounts` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `contact_count` INTEGER NOT NULL, `is_enabled` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.l("CREATE INDEX IF NOT EXISTS `index_accounts_type` ON `accounts` (`type`)");
        db.l("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here is the same literal passed to the open callback below. Changing
        // the schema without changing both makes the stored and expected identity differ.
        db.l("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c20e8fcbed4bf2c8ae45323e9c2b06a7')");
      }

      @Override
      public void dropAllTables(final q1.b_2 db) {
        db.l("DROP TABLE IF EXISTS `accounts`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).getClass();
          }
        }
      }

      @Override
      public void onCreate(final q1.b_2 db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).getClass();
          }
        }
      }

      @Override
      public void onOpen(final q1.b_2 db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.b_2) mCallbacks.get(_i)).a(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final q1.b_2 db) {
        n1.c_2.a(db);
      }

      @Override
      public void onPostMigrate(final q1.b_2 db) {
      }

      @Override
      public y.b_2 onValidateSchema(final q1.b_2 db) {
        final HashMap<String, d.a_2> _columnsAccounts = new HashMap<String, d.a_2>(6);
        _columnsAccounts.put("id", new d.a_2(1, 1, "id", "TEXT", null, true));
        _columnsAccounts.put("type", new d.a_2(0, 1, "type", "TEXT", null, true));
        _columnsAccounts.put("name", new d.a_2(0, 1, "name", "TEXT", null, true));
        _columnsAccounts.put("contact_count", new d.a_2(0, 1, "contact_count", "INTEGER", null, true));
        _columnsAccounts.put("is_enabled", new d.a_2(0, 1, "is_enabled", "INTEGER", null, true));
        // is_exist, the sixth column, goes into the map through this call. The set it returns
        // stands for the foreign keys, and accounts declares none.
        final HashSet _foreignKeysAccounts = e_2.r(_columnsAccounts, "is_exist", new d.a_2(0, 1, "is_exist", "INTEGER", null, true), 0);
        final HashSet<d.d_2> _indicesAccounts = new HashSet<d.d_2>(1);
        _indicesAccounts.add(new d.d_2("index_accounts_type", false, Arrays.asList("type"), Arrays.asList("ASC")));
        final d _infoAccounts = new d("accounts", _columnsAccounts, _foreignKeysAccounts, _indicesAccounts);
        final d _existingAccounts = d.a(db, "accounts");
        // Any difference from the table on disk, such as a missing index or a changed column type,
        // gives a failed result whose message lists both the expected and the found layout.
        if (!_infoAccounts.equals(_existingAccounts)) {
          return new y.b_2(m_2.h("accounts(com.evsatro.cloudikecontacts.core.data.entity.AccountEntity).\n Expected:\n", _infoAccounts, "\n Found:\n", _existingAccounts), false);
        }
        return new y.b_2(null, true);
      }
    }, "c20e8fcbed4bf2c8ae45323e9c2b06a7", "7e7b23580e42b7eb00494fddc0c84967");
    final Context _context = config.b;
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final q1.c_2.b_2 _sqliteConfig = new q1.c_2.b_2(_context, config.c, _openCallback, false);
    final q1.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public p_2 createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only `accounts` is tracked. The async account query observes the same table name, so writes
    // to it make that query run again.
    return new p_2(this, _shadowTablesMap, _viewTables, "accounts");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final q1.b_2 _db = super.getOpenHelper().N();
    try {
      super.beginTransaction();
      _db.l("DELETE FROM `accounts`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.Q("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.b0()) {
        _db.l("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AccountDao.class, AccountDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends l1.a_2>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends l1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends l1.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<l1.b_2> getAutoMigrations(
      final Map<Class<? extends l1.a_2>, l1.a_2> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public AccountDao accountDao() {
    if (_accountDao != null) {
      return _accountDao;
    } else {
      synchronized(this) {
        // The second null test under the lock stops two threads from each building a DAO.
        if(_accountDao == null) {
          _accountDao = new AccountDao_Impl(this);
        }
        return _accountDao;
      }
    }
  }
}
