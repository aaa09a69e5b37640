/*
 * Room DAO implementation for the mgr_34_35_deleted_photo table that empties it, reads every row,
 * counts rows, tests whether it is empty, and finds one row by path or by file name plus size.
 * Each read acquires a RoomSQLiteQuery, runs it through DBUtil.query, maps the local_path,
 * file_name, file_size and backend_id columns into DeletedPhoto_Mgr_34_35, then closes the cursor
 * and releases the query in a finally block. The delete reuses one shared prepared statement
 * inside a transaction. Each database method first asserts that the caller is not inside a
 * suspending transaction.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_34_35;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class MgrDao_34_35_Impl extends MgrDao_34_35 {
    private final RoomDatabase __db;

    /**
     * Lets repeated clear() calls reuse one prepared DELETE statement; every acquire must be
     * paired with a release so the statement can be handed out again.
     */
    private final SharedSQLiteStatement __preparedStmtOfClear;

    public MgrDao_34_35_Impl(RoomDatabase database) {
        __db = database;
        __preparedStmtOfClear = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String query = "DELETE FROM mgr_34_35_deleted_photo";
                return query;
            }
        };
    }

    @Override
    public void clear() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        // The delete runs in an explicit transaction so it commits as one unit.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            // Without this mark, endTransaction rolls the delete back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release happens in finally, after the transaction ends, so the shared statement is
            // returned even when the delete throws.
            __preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public List<DeletedPhoto_Mgr_34_35> getAll() {
        final String _sql = "SELECT * FROM mgr_34_35_deleted_photo";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column indexes are resolved once before the loop; a missing column throws instead of
            // reading the wrong data.
            final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "local_path");
            final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
            final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
            final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
            // Presized to the row count; an empty table yields an empty list, not null.
            final List<DeletedPhoto_Mgr_34_35> _result = new ArrayList<DeletedPhoto_Mgr_34_35>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DeletedPhoto_Mgr_34_35 _item;
                final String _tmpLocalPath;
                // The three text columns are null-checked before reading, while file_size is read
                // directly into a primitive long.
                if (_cursor.isNull(_cursorIndexOfLocalPath)) {
                    _tmpLocalPath = null;
                } else {
                    _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
                }
                final String _tmpFileName;
                if (_cursor.isNull(_cursorIndexOfFileName)) {
                    _tmpFileName = null;
                } else {
                    _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                }
                final long _tmpFileSize;
                _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                final String _tmpBackendId;
                if (_cursor.isNull(_cursorIndexOfBackendId)) {
                    _tmpBackendId = null;
                } else {
                    _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
                }
                _item = new DeletedPhoto_Mgr_34_35(_tmpLocalPath,_tmpFileName,_tmpFileSize,_tmpBackendId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int getCount() {
        final String _sql = "SELECT COUNT(*) FROM mgr_34_35_deleted_photo";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _result;
            // COUNT(*) returns one row even for an empty table, so the 0 fallback only covers a
            // cursor with no rows.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public DeletedPhoto_Mgr_34_35 getDeletedPhotoByPathOrFileNameAndSize(String path, String fileName,
            long fileSize) {
        // Matches on exact path, or on name and size together, e.g. path "/a.jpg", or name "a.jpg"
        // with size 1024. A null path binds NULL, and "local_path = NULL" matches nothing in SQL,
        // so only the name-and-size branch can match then.
        final String _sql = "SELECT * FROM mgr_34_35_deleted_photo\n"
                + "        WHERE local_path = ?\n"
                + "        OR (file_name = ? AND file_size = ?)\n"
                + "    ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (path == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, path);
        }
        _argIndex = 2;
        if (fileName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, fileName);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, fileSize);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "local_path");
            final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
            final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
            final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
            final DeletedPhoto_Mgr_34_35 _result;
            // Only the first matching row is used, and with no ORDER BY the choice among several
            // matches is not fixed; null is returned when nothing matches.
            if (_cursor.moveToFirst()) {
                final String _tmpLocalPath;
                if (_cursor.isNull(_cursorIndexOfLocalPath)) {
                    _tmpLocalPath = null;
                } else {
                    _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
                }
                final String _tmpFileName;
                if (_cursor.isNull(_cursorIndexOfFileName)) {
                    _tmpFileName = null;
                } else {
                    _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                }
                final long _tmpFileSize;
                _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                final String _tmpBackendId;
                if (_cursor.isNull(_cursorIndexOfBackendId)) {
                    _tmpBackendId = null;
                } else {
                    _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
                }
                _result = new DeletedPhoto_Mgr_34_35(_tmpLocalPath,_tmpFileName,_tmpFileSize,_tmpBackendId);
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
    public boolean isEmpty() {
        // NOT EXISTS yields 1 for an empty table and 0 otherwise, which the code turns into true
        // or false.
        final String _sql = "SELECT NOT EXISTS (SELECT 1 FROM mgr_34_35_deleted_photo)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final boolean _result;
            if (_cursor.moveToFirst()) {
                final int _tmp;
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

    /**
     * This DAO needs no type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
