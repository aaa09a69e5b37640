/*
 * Room data access for the photo_to_album link table, whose rows pair a photo_id_r with an
 * album_id_r and carry a status and an is_exist flag. Statements with fixed SQL are built once in
 * the constructor and shared through acquire and release. Statements with IN lists are compiled
 * per call, because their placeholder count follows the list size. Every write asserts it is not
 * inside a suspending transaction and runs in its own transaction, committed only if the statement
 * returns without throwing. Links are removed in two steps: mark methods clear is_exist, and
 * delete methods then drop the cleared rows.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.util.StringUtil;
import androidx.paging.PagingSource;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.paging.LimitOffsetPagingSource;

import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity;
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class AlbumContentDao_Impl extends AlbumContentDao {
    private final RoomDatabase __db;
    /**
     * Uses INSERT OR IGNORE, so a link whose key already exists is skipped rather than replaced,
     * and insertAndReturnIdsList reports -1 for that entity.
     */
    private final EntityInsertionAdapter<PhotoToAlbumEntity> __insertionAdapterOfPhotoToAlbumEntity;
    /**
     * Finds a row by its (photo_id_r, album_id_r) pair and rewrites all four columns. The key
     * columns are bound twice, once for SET and once for WHERE.
     */
    private final EntityDeletionOrUpdateAdapter<PhotoToAlbumEntity> __updateAdapterOfPhotoToAlbumEntity;
    /**
     * These shared statements are created once and handed out by acquire(). Each caller releases
     * its statement in a finally block so the cached statement can be reused by the next call.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllLinks;
    private final SharedSQLiteStatement __preparedStmtOfDeleteLinksForNotExistedAlbums;
    private final SharedSQLiteStatement __preparedStmtOfDeleteNonExistingLinks;
    private final SharedSQLiteStatement __preparedStmtOfDeleteNonExistingLinksById;
    private final SharedSQLiteStatement __preparedStmtOfMarkLinksNonExistById;
    private final SharedSQLiteStatement __preparedStmtOfMarkLinksNonExistForNotExistedAlbums;
    private final SharedSQLiteStatement __preparedStmtOfMarkLinksNonExistForNotExistedAlbumsByStatus;

    @Override
    public void deleteAllLinks() {
        // Room's guard that rejects this blocking call when made from within a coroutine-based
        // transaction.
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement acquire = this.__preparedStmtOfDeleteAllLinks.acquire();
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            // Marking success must come before endTransaction. If executeUpdateDelete throws, this
            // line is skipped and endTransaction rolls the delete back.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAllLinks.release(acquire);
        }
    }

    @Override
    public void deleteLinksByAlbumIds(List<String> albumIds) {
        this.__db.assertNotSuspendingTransaction();
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM photo_to_album WHERE album_id_r IN (");
        StringUtil.appendPlaceholders(builder, albumIds.size());
        builder.append(")");
        String sql = builder.toString();
        SupportSQLiteStatement compileStatement = this.__db.compileStatement(sql);
        int index = 1;
        for (String _item : albumIds) {
            if (_item == null) {
                compileStatement.bindNull(index);
            } else {
                compileStatement.bindString(index, _item);
            }
            index++;
        }
        this.__db.beginTransaction();
        try {
            compileStatement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteLinksByPhotosFromAlbumByIds(String albumId, List<String> photoIds) {
        this.__db.assertNotSuspendingTransaction();
        StringBuilder builder = StringUtil.newStringBuilder();
        // "IS ?" lets a null albumId match rows whose album_id_r is NULL. The photo ids use IN,
        // whose equality never matches NULL.
        builder.append("DELETE FROM photo_to_album WHERE album_id_r IS ? AND photo_id_r IN (");
        StringUtil.appendPlaceholders(builder, photoIds.size());
        builder.append(")");
        String sql = builder.toString();
        SupportSQLiteStatement compileStatement = this.__db.compileStatement(sql);
        if (albumId == null) {
            compileStatement.bindNull(1);
        } else {
            compileStatement.bindString(1, albumId);
        }
        // Index 1 is taken by albumId, so photo ids bind from 2. For example, two ids go to
        // indexes 2 and 3.
        int index = 2;
        for (String _item : photoIds) {
            if (_item == null) {
                compileStatement.bindNull(index);
            } else {
                compileStatement.bindString(index, _item);
            }
            index++;
        }
        this.__db.beginTransaction();
        try {
            compileStatement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteLinksForNotExistedAlbums() {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement acquire = this.__preparedStmtOfDeleteLinksForNotExistedAlbums.acquire();
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteLinksForNotExistedAlbums.release(acquire);
        }
    }

    @Override
    public void deleteNonExistingLinks() {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement acquire = this.__preparedStmtOfDeleteNonExistingLinks.acquire();
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteNonExistingLinks.release(acquire);
        }
    }

    @Override
    public void deleteNonExistingLinksById(String albumId) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement acquire = this.__preparedStmtOfDeleteNonExistingLinksById.acquire();
        if (albumId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, albumId);
        }
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteNonExistingLinksById.release(acquire);
        }
    }

    @Override
    public List<PhotoToAlbumEntity> getAllAlbumLinksForAlbumByIdAndStatus(String albumId, String status) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM photo_to_album  \n        WHERE album_id_r IS ? AND status IS ?\n    ", 2);
        if (albumId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, albumId);
        }
        if (status == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, status);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, query, false);
        try {
            // The query is SELECT *, so columns are found by name. A missing column throws at this
            // point, before any row is read.
            int photoIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "photo_id_r");
            int albumIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "album_id_r");
            int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int isExistColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_exist");
            ArrayList arrayList = new ArrayList(cursor.getCount());
            // rowStatus is reset to null after each row, so a NULL status never carries over the
            // previous row's value.
            String rowStatus = null;
            while (cursor.moveToNext()) {
                String photoId = cursor.isNull(photoIdColumn) ? null : cursor.getString(photoIdColumn);
                String linkAlbumId = cursor.isNull(albumIdColumn) ? null : cursor.getString(albumIdColumn);
                if (!cursor.isNull(statusColumn)) {
                    rowStatus = cursor.getString(statusColumn);
                }
                // is_exist is stored as an integer; any non-zero value becomes true.
                arrayList.add(new PhotoToAlbumEntity(photoId, linkAlbumId, rowStatus, cursor.getInt(isExistColumn) != 0));
                rowStatus = null;
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public PagingSource<Integer, TimelineItemDto> getPhotosOfAlbumPagingSource(String albumId) {
        // The INNER JOIN keeps only photos linked to the album, and the LEFT JOIN keeps photos
        // with no photo_attr row, leaving their attribute columns NULL. Rows with is_deleted set
        // are excluded, and the newest created_orig_at comes first. The album filter uses "=", so
        // a null albumId yields no rows.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT\n            photo_autoid,\n            is_my_own_photo,\n            backend_id,\n            user_id,\n            created_orig_at,\n            updated_at,\n            description,\n            media_type,\n            width,\n            height,\n            self_url,\n            preview_url,\n            small_url,\n            middle_url,\n            content_url,\n            size,\n            checksum,\n            file_path,\n            file_local_id,\n            upload_status\n        FROM photo_master\n            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n            INNER JOIN photo_to_album ON photo_master.backend_id = photo_to_album.photo_id_r\n        WHERE\n            photo_to_album.album_id_r = ?\n            AND\n            is_deleted = 0\n        ORDER BY created_orig_at DESC \n    ", 1);
        if (albumId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, albumId);
        }
        return new LimitOffsetPagingSource<TimelineItemDto>(query, this.__db, new String[]{"photo_master", "photo_attr", "photo_to_album"}) {
            @Override
            public List<TimelineItemDto> convertRows(Cursor cursor) {
                ArrayList<TimelineItemDto> arrayList = new ArrayList<>(cursor.getCount());
                // Columns are read by their position in the SELECT list above.
                while (cursor.moveToNext()) {
                    // Positions 0, 1, 4, 8, 9 and 15 are read straight into primitives without an
                    // isNull check. The other positions become null when the column is NULL.
                    long photoAutoId = cursor.getLong(0);
                    boolean isMyOwnPhoto = cursor.getInt(1) != 0;
                    String backendId = cursor.isNull(2) ? null : cursor.getString(2);
                    Long userId = cursor.isNull(3) ? null : Long.valueOf(cursor.getLong(3));
                    long createdOrigAt = cursor.getLong(4);
                    Long updatedAt = cursor.isNull(5) ? null : Long.valueOf(cursor.getLong(5));
                    String description = cursor.isNull(6) ? null : cursor.getString(6);
                    String mediaType = cursor.isNull(7) ? null : cursor.getString(7);
                    int width = cursor.getInt(8);
                    int height = cursor.getInt(9);
                    String selfUrl = cursor.isNull(10) ? null : cursor.getString(10);
                    String previewUrl = cursor.isNull(11) ? null : cursor.getString(11);
                    String smallUrl = cursor.isNull(12) ? null : cursor.getString(12);
                    String middleUrl = cursor.isNull(13) ? null : cursor.getString(13);
                    String contentUrl = cursor.isNull(14) ? null : cursor.getString(14);
                    long size = cursor.getLong(15);
                    String checksum = cursor.isNull(16) ? null : cursor.getString(16);
                    String filePath = cursor.isNull(17) ? null : cursor.getString(17);
                    Long fileLocalId = cursor.isNull(18) ? null : Long.valueOf(cursor.getLong(18));
                    String uploadStatus = cursor.isNull(19) ? null : cursor.getString(19);
                    TimelineItemDto item = new TimelineItemDto(photoAutoId, isMyOwnPhoto, backendId, userId, createdOrigAt, updatedAt, description, mediaType, width, height, selfUrl, previewUrl, smallUrl, middleUrl, contentUrl, size, checksum, filePath, fileLocalId, uploadStatus);
                    arrayList.add(item);
                }
                return arrayList;
            }
        };
    }

    @Override
    public List<Long> insertLinks(List<PhotoToAlbumEntity> links) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            List<Long> insertAndReturnIdsList = this.__insertionAdapterOfPhotoToAlbumEntity.insertAndReturnIdsList(links);
            this.__db.setTransactionSuccessful();
            return insertAndReturnIdsList;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void markLinksNonExistByAlbumIdsAndStatuses(List<String> albumIds, List<String> statuses) {
        this.__db.assertNotSuspendingTransaction();
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("UPDATE photo_to_album SET is_exist = 0 \n        WHERE album_id_r IN (");
        int size = albumIds.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(") AND status IN (");
        StringUtil.appendPlaceholders(builder, statuses.size());
        builder.append(")\n    ");
        String sql = builder.toString();
        SupportSQLiteStatement compileStatement = this.__db.compileStatement(sql);
        int index = 1;
        for (String _item : albumIds) {
            if (_item == null) {
                compileStatement.bindNull(index);
            } else {
                compileStatement.bindString(index, _item);
            }
            index++;
        }
        // Status placeholders follow the album ones. For example, albums ["a","b"] and statuses
        // ["s"] give "IN (?,?) AND status IN (?)", with s bound at index 3.
        int statusIndex = size + 1;
        for (String _item_1 : statuses) {
            if (_item_1 == null) {
                compileStatement.bindNull(statusIndex);
            } else {
                compileStatement.bindString(statusIndex, _item_1);
            }
            statusIndex++;
        }
        this.__db.beginTransaction();
        try {
            compileStatement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void markLinksNonExistById(String albumId) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement acquire = this.__preparedStmtOfMarkLinksNonExistById.acquire();
        if (albumId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, albumId);
        }
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfMarkLinksNonExistById.release(acquire);
        }
    }

    @Override
    public void markLinksNonExistForNotExistedAlbums() {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement acquire = this.__preparedStmtOfMarkLinksNonExistForNotExistedAlbums.acquire();
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfMarkLinksNonExistForNotExistedAlbums.release(acquire);
        }
    }

    @Override
    public void markLinksNonExistForNotExistedAlbumsByStatus(String status) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement acquire = this.__preparedStmtOfMarkLinksNonExistForNotExistedAlbumsByStatus.acquire();
        if (status == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, status);
        }
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfMarkLinksNonExistForNotExistedAlbumsByStatus.release(acquire);
        }
    }

    @Override
    public void updateLinks(List<PhotoToAlbumEntity> links) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__updateAdapterOfPhotoToAlbumEntity.handleMultiple(links);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * All adapters and shared statements are tied to the same database, so their work joins the
     * transactions that the methods open on it.
     */
    public AlbumContentDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPhotoToAlbumEntity = new EntityInsertionAdapter<PhotoToAlbumEntity>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, PhotoToAlbumEntity value) {
                if (value.getPhotoId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getPhotoId());
                }
                if (value.getAlbumId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getAlbumId());
                }
                if (value.getStatus() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getStatus());
                }
                // The boolean is stored as 1 or 0, the same encoding the queries test with
                // is_exist = 0 and = 1.
                statement.bindLong(4, value.isExist() ? 1L : 0L);
            }

            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `photo_to_album` (`photo_id_r`,`album_id_r`,`status`,`is_exist`) VALUES (?,?,?,?)";
            }
        };
        this.__updateAdapterOfPhotoToAlbumEntity = new EntityDeletionOrUpdateAdapter<PhotoToAlbumEntity>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, PhotoToAlbumEntity value) {
                if (value.getPhotoId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getPhotoId());
                }
                if (value.getAlbumId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getAlbumId());
                }
                if (value.getStatus() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getStatus());
                }
                statement.bindLong(4, value.isExist() ? 1L : 0L);
                // Indexes 5 and 6 fill the WHERE clause and repeat the values bound at 1 and 2.
                if (value.getPhotoId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getPhotoId());
                }
                if (value.getAlbumId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getAlbumId());
                }
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `photo_to_album` SET `photo_id_r` = ?,`album_id_r` = ?,`status` = ?,`is_exist` = ? WHERE `photo_id_r` = ? AND `album_id_r` = ?";
            }
        };
        this.__preparedStmtOfMarkLinksNonExistById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE photo_to_album SET is_exist = 0 WHERE album_id_r = ?";
            }
        };
        this.__preparedStmtOfMarkLinksNonExistForNotExistedAlbums = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE photo_to_album SET is_exist = 0 WHERE album_id_r IN (SELECT album_id from album WHERE is_exist = 0)";
            }
        };
        this.__preparedStmtOfMarkLinksNonExistForNotExistedAlbumsByStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE photo_to_album SET is_exist = 0 \n        WHERE status = ? AND album_id_r IN (SELECT album_id from album WHERE is_exist = 0)\n    ";
            }
        };
        this.__preparedStmtOfDeleteNonExistingLinks = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM photo_to_album WHERE is_exist = 0";
            }
        };
        this.__preparedStmtOfDeleteLinksForNotExistedAlbums = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM photo_to_album WHERE album_id_r NOT IN (SELECT album_id from album WHERE is_exist = 1)";
            }
        };
        this.__preparedStmtOfDeleteNonExistingLinksById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM photo_to_album WHERE album_id_r = ? AND is_exist = 0";
            }
        };
        this.__preparedStmtOfDeleteAllLinks = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM photo_to_album";
            }
        };
    }

    /**
     * No type converters are needed, because every column maps to a string, integer or long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
