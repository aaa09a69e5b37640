/*
 * Reads paged rows for the cleaner extension from Room. getFiles joins local files with their
 * photo attributes, and getPhotos lists photos that have a backend id and are not deleted. Both
 * methods acquire a pooled query and bind limit then offset. They run the query on the calling
 * thread and map each cursor row to a DTO by column position. They release the cursor and the
 * query in a finally block.
 */
package com.evsatro.cloudikephotos.features.extension.cleaner.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.evsatro.cloudikephotos.features.extension.cleaner.dto.CleanerFileAndAttr;
import com.evsatro.cloudikephotos.features.extension.cleaner.dto.CleanerPhotoAndAttr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.DBUtil;

public final class CleanerExtDao_Impl extends CleanerExtDao {
    private final RoomDatabase __db;

    public CleanerExtDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
    }

    /**
     * No type converters are needed, since every column read here maps to long or String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public List<CleanerFileAndAttr> getFiles(int offset, int limit) {
        // The column order in the SELECT fixes the cursor indexes used below: 0 file_autoid, 1
        // local_id, 2 path, 3 attr_autoid, 4 media_type, 5 size, 6 checksum. The LEFT JOIN keeps
        // files that have no attribute row, and their attr columns then come back NULL.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire(
                "\n        SELECT\n            -- from file\n            file_autoid,\n            local_id,\n            path,\n            -- from attr\n            attr_autoid,\n            media_type,\n            size,\n            checksum\n        FROM local_file\n            LEFT JOIN photo_attr ON local_file.attr_id_f = photo_attr.attr_autoid\n        LIMIT ? OFFSET ?\n    ", 2);
        // LIMIT is the first placeholder and OFFSET the second, so binding runs in the reverse of
        // the parameter order. For example, offset 200 and limit 100 yield at most 100 rows,
        // skipping the first 200.
        acquire.bindLong(1, limit);
        acquire.bindLong(2, offset);
        // This is Room's check that a blocking read is not made from inside a suspending
        // transaction.
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false);
        try {
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                // Text columns are null-checked before reading, while long columns are read
                // directly.
                arrayList.add(new CleanerFileAndAttr(
                        query.getLong(0),
                        query.getLong(1),
                        query.isNull(2) ? null : query.getString(2),
                        query.getLong(3),
                        query.isNull(4) ? null : query.getString(4),
                        query.getLong(5),
                        query.isNull(6) ? null : query.getString(6)));
            }
            return arrayList;
        } finally {
            // The cursor is closed and the query released even if mapping throws. release returns
            // the query to Room's shared pool, so it must not be touched afterwards.
            query.close();
            acquire.release();
        }
    }

    @Override
    public List<CleanerPhotoAndAttr> getPhotos(int offset, int limit) {
        // Only photos with a backend id that are not flagged deleted are returned. Cursor index 2
        // here is attr_autoid.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire(
                "\n        SELECT\n            -- from photo\n            photo_autoid,\n            backend_id,\n            -- from attr\n            attr_autoid\n        FROM photo_master\n            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n        WHERE\n            backend_id IS NOT NULL\n            AND\n            is_deleted = 0\n        LIMIT ? OFFSET ?\n    ", 2);
        acquire.bindLong(1, limit);
        acquire.bindLong(2, offset);
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false);
        try {
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                // The third constructor argument is always null in this query, and attr_autoid
                // fills the fourth.
                arrayList.add(new CleanerPhotoAndAttr(
                        query.getLong(0),
                        query.isNull(1) ? null : query.getString(1),
                        null,
                        query.getLong(2)));
            }
            return arrayList;
        } finally {
            query.close();
            acquire.release();
        }
    }
}
