/*
 * Stores a photo timeline in SQLite through Room. Each photo is a photo_master row, and it points
 * through attr_id_p to a photo_attr row holding media attributes. Each photo_attr row can be
 * referenced by local_file rows through attr_id_f. A one-row photo_filter table narrows the
 * filtered views, and an upload table is only ever cleared here. Writes go through insertion,
 * update and deletion adapters or shared prepared statements, each inside its own transaction,
 * while reads map cursors to entities or TimelineItemDto objects by column name or fixed position.
 * A photo is in the timeline while is_deleted is 0, in the trash while is_deleted is non-zero and
 * deleted_at is positive, and gone when is_deleted is 1 with deleted_at 0. Backend sync is a
 * sweep: clear an exists flag on every candidate, set it again by id for rows the backend still
 * reports, then move rows still cleared out of the timeline or out of the trash.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.util.StringUtil;
import androidx.paging.PagingSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetPagingSource;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoFilterEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.internaldto.LocalFileWithChecksumDto;
import com.evsatro.cloudikephotos.core.data.internaldto.MonthSectionDto;
import com.evsatro.cloudikephotos.core.data.internaldto.PhotoMasterWithChecksumDto;
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Concrete TimelineDao over the RoomDatabase given to the constructor. Every field is final and
 * set once in the constructor. The class keeps no per-call state, so concurrency is left to the
 * database's own transactions and Room's statement reuse.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TimelineDao_Impl extends TimelineDao {
  // Database that every adapter, shared statement and query in this class runs against. Each write
  // method opens, commits or rolls back a transaction on it.
  private final RoomDatabase __db;

  // This insertion adapter and the three below it write one entity per call with INSERT OR IGNORE.
  // A row that clashes with a constraint is skipped rather than failing, and insertAndReturnId
  // then reports -1 instead of a row id.
  private final EntityInsertionAdapter<PhotoFilterEntity> __insertionAdapterOfPhotoFilterEntity;

  private final EntityInsertionAdapter<PhotoMasterEntity> __insertionAdapterOfPhotoMasterEntity;

  private final EntityInsertionAdapter<PhotoAttrEntity> __insertionAdapterOfPhotoAttrEntity;

  private final EntityInsertionAdapter<LocalFileEntity> __insertionAdapterOfLocalFileEntity;

  // Deletes photo_master rows by photo_autoid alone. Only deletePhoto uses it, and the photo's
  // photo_attr and local_file rows are left in place.
  private final EntityDeletionOrUpdateAdapter<PhotoMasterEntity> __deletionAdapterOfPhotoMasterEntity;

  // This update adapter and the three below it rewrite every column of the row whose key equals
  // the entity's autoId. They use UPDATE OR REPLACE, so a uniqueness clash with another row
  // removes that other row instead of aborting the update.
  private final EntityDeletionOrUpdateAdapter<PhotoFilterEntity> __updateAdapterOfPhotoFilterEntity;

  private final EntityDeletionOrUpdateAdapter<PhotoMasterEntity> __updateAdapterOfPhotoMasterEntity;

  private final EntityDeletionOrUpdateAdapter<PhotoAttrEntity> __updateAdapterOfPhotoAttrEntity;

  private final EntityDeletionOrUpdateAdapter<LocalFileEntity> __updateAdapterOfLocalFileEntity;

  // The shared statements below carry fixed SQL with no parameters. Each is acquired before use
  // and released after the transaction ends, so later calls can reuse the compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfClearFilter;

  // This statement and the next two drive the timeline sweep: first clear backend_is_exist, then
  // set it again by id for rows still reported, then mark the rest deleted.
  private final SharedSQLiteStatement __preparedStmtOfMarkBackendTimelinePhotosNotExist;

  private final SharedSQLiteStatement __preparedStmtOfMarkBackendTimelineNonExistingPhotosDeleted;

  // The trash counterpart of the timeline sweep, working on backend_trash_is_exist and deleted_at
  // instead of backend_is_exist and is_deleted.
  private final SharedSQLiteStatement __preparedStmtOfMarkBackendTrashPhotosNotExist;

  private final SharedSQLiteStatement __preparedStmtOfMarkBackendTrashNonExistingPhotosDeleted;

  // Bulk trash actions that act on every trashed row at once, whatever its backend id.
  private final SharedSQLiteStatement __preparedStmtOfMarkAllTrashedPhotosRestored;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllTrashedPhotosDeletedPermanently;

  // The cleanup statements from here through deleteLeakedLocalFiles repair or remove rows that
  // lost their links between photo_master, photo_attr and local_file.
  private final SharedSQLiteStatement __preparedStmtOfDeleteLocalOnlyPhotosIfNoFilesAssociated;

  private final SharedSQLiteStatement __preparedStmtOfReassignPhotoAttrs;

  private final SharedSQLiteStatement __preparedStmtOfCleanInvalidRefsInPhotoAttrs;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOrphanPhotoAttrs;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLeakedLocalFiles;

  // Unconditional wipes, one per table, with no WHERE clause and no cascade between them.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPhotos;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllAttrs;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllFiles;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllUploads;

  // Builds every adapter and shared statement in advance. Each one only renders its SQL text when
  // it is first used.
  public TimelineDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Maps PhotoFilterEntity onto the three photo_filter columns for insertFilter-style writes.
    this.__insertionAdapterOfPhotoFilterEntity = new EntityInsertionAdapter<PhotoFilterEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an autoId of 0 as NULL, so an entity that was never saved does not
        // insert the literal key 0, while a non-zero autoId is written as given. Example: autoId 0
        // binds NULL; autoId 4 binds 4, and if row 4 already exists, OR IGNORE skips the insert.
        return "INSERT OR IGNORE INTO `photo_filter` (`filter_autoid`,`is_uploaded`,`media_type`) VALUES (nullif(?, 0),?,?)";
      }

      // Binding order follows the column list above: 1 filter_autoid, 2 is_uploaded, 3 media_type.
      @Override
      public void bind(SupportSQLiteStatement statement, PhotoFilterEntity entity) {
        statement.bindLong(1, entity.getAutoId());
        // isUploaded is a nullable Boolean kept as three states: true binds 1, false binds 0 and
        // null binds NULL. The filter queries read 1 as uploaded only, 0 as local only, and NULL
        // as no restriction.
        final Integer _tmp;
        if (entity.isUploaded() == null) {
          _tmp = null;
        } else {
          _tmp = entity.isUploaded() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        // A null media type is stored as NULL, and the filtered queries then apply no media type
        // restriction.
        if (entity.getMediaType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getMediaType());
        }
      }
    };
    // Maps all 21 PhotoMasterEntity fields onto photo_master for insertPhoto.
    this.__insertionAdapterOfPhotoMasterEntity = new EntityInsertionAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        // Each of the 21 placeholders lines up with the column at the same place in the list.
        // Moving one column without moving its bind call would write values into the wrong
        // columns.
        return "INSERT OR IGNORE INTO `photo_master` (`photo_autoid`,`attr_id_p`,`backend_id`,`user_id`,`created_at`,`updated_at`,`deleted_at`,`created_orig_at`,`description`,`self_url`,`preview_url`,`small_url`,`middle_url`,`content_url`,`client_created_at`,`client_modified_at`,`backend_is_exist`,`backend_trash_is_exist`,`upload_status`,`is_deleted`,`is_my_own_photo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds in column order. Nullable fields get bindNull so that NULL, rather than a default,
      // reaches the table.
      @Override
      public void bind(SupportSQLiteStatement statement, PhotoMasterEntity entity) {
        // autoId goes through nullif(?, 0) in the SQL, so 0 here means no key is written. attrId
        // is always bound and links the photo to photo_attr.attr_autoid.
        statement.bindLong(1, entity.getAutoId());
        statement.bindLong(2, entity.getAttrId());
        // A NULL backend_id marks a photo that exists only locally. The queries below test
        // backend_id IS NULL or IS NOT NULL throughout.
        if (entity.getBackendId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getBackendId());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getUserId());
        }
        if (entity.getCreatedAt() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getCreatedAt());
        }
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getUpdatedAt());
        }
        if (entity.getDeletedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDeletedAt());
        }
        // created_orig_at is always bound. The timeline orders, ranges and groups by it, and the
        // month queries divide it by 1000, so it is held in milliseconds.
        statement.bindLong(8, entity.getCreatedOrigAt());
        if (entity.getDescription() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDescription());
        }
        if (entity.getSelfUrl() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSelfUrl());
        }
        if (entity.getPreviewUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPreviewUrl());
        }
        if (entity.getThumbSmallUrl() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getThumbSmallUrl());
        }
        if (entity.getThumbMiddleUrl() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getThumbMiddleUrl());
        }
        if (entity.getContentUrl() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getContentUrl());
        }
        if (entity.getClientCreatedAt() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getClientCreatedAt());
        }
        if (entity.getClientModifiedAt() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getClientModifiedAt());
        }
        // Java booleans become 1 or 0, and the read paths turn any non-zero value back into true.
        final int _tmp;
        _tmp = entity.getBackendIsExist() ? 1 : 0;
        statement.bindLong(17, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.getBackendTrashIsExist() ? 1 : 0;
        statement.bindLong(18, _tmp_1);
        // upload_status is passed through as text and is only read back, never tested, by the
        // queries in this class.
        if (entity.getUploadStatus() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getUploadStatus());
        }
        final int _tmp_2;
        // is_deleted together with deleted_at places the photo. Example: 0 puts it in the
        // timeline; 1 with deleted_at 500 puts it in the trash; 1 with deleted_at 0 counts as
        // gone.
        _tmp_2 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(20, _tmp_2);
        final int _tmp_3;
        // is_my_own_photo 1 is required by the timeline, trash and filtered list queries, so rows
        // stored with 0 never appear in those lists.
        _tmp_3 = entity.isMyOwn() ? 1 : 0;
        statement.bindLong(21, _tmp_3);
      }
    };
    // Maps PhotoAttrEntity onto the 13 photo_attr columns for insertPhotoAttr.
    this.__insertionAdapterOfPhotoAttrEntity = new EntityInsertionAdapter<PhotoAttrEntity>(__db) {
      @Override
      public String createQuery() {
        // As with the other inserts, an attr_autoid of 0 becomes NULL, and a clash on any
        // constraint skips the row.
        return "INSERT OR IGNORE INTO `photo_attr` (`attr_autoid`,`file_id`,`file_path`,`file_local_id`,`media_type`,`mime_type`,`width`,`height`,`longitude`,`latitude`,`size`,`checksum`,`is_bucket_enabled_a`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds in column order, with nullable strings and the nullable file local id sent as NULL
      // when absent.
      @Override
      public void bind(SupportSQLiteStatement statement, PhotoAttrEntity entity) {
        statement.bindLong(1, entity.getAutoId());
        // file_id names the local_file row chosen to represent this attribute. 0 means none, which
        // is what cleanInvalidRefsInPhotoAttrs writes.
        statement.bindLong(2, entity.getFileId());
        if (entity.getFilePath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getFilePath());
        }
        if (entity.getFileLocalId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getFileLocalId());
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getMediaType());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getMimeType());
        }
        // Width, height, coordinates and size are primitives and are always bound. Longitude and
        // latitude go in as doubles.
        statement.bindLong(7, entity.getWidth());
        statement.bindLong(8, entity.getHeight());
        statement.bindDouble(9, entity.getLongitude());
        statement.bindDouble(10, entity.getLatitude());
        statement.bindLong(11, entity.getSize());
        // The checksum is the key getPhotoAttrByChecksum looks up. A null checksum is stored as
        // NULL and cannot be found that way, since checksum = NULL never matches.
        if (entity.getChecksum() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getChecksum());
        }
        // is_bucket_enabled_a decides whether a photo without a backend id shows in the timeline.
        // Rows stored with 0 stay hidden unless they are uploaded.
        final int _tmp;
        _tmp = entity.isBucketEnabled() ? 1 : 0;
        statement.bindLong(13, _tmp);
      }
    };
    // Maps LocalFileEntity onto the nine local_file columns for insertLocalFile.
    this.__insertionAdapterOfLocalFileEntity = new EntityInsertionAdapter<LocalFileEntity>(__db) {
      @Override
      public String createQuery() {
        // local_file_autoid 0 is stored as NULL. OR IGNORE skips a row that clashes with a stored
        // one.
        return "INSERT OR IGNORE INTO `local_file` (`file_autoid`,`attr_id_f`,`local_id`,`path`,`bucket_id_f`,`taken_at`,`added_at`,`modified_at`,`is_bucket_enabled_f`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, LocalFileEntity entity) {
        // attrId ties the file to photo_attr.attr_autoid. deleteLeakedLocalFiles removes files
        // whose attr row no longer exists.
        statement.bindLong(1, entity.getAutoId());
        statement.bindLong(2, entity.getAttrId());
        // local_id is always bound. getLocalFileByLocalId, getLocalFileWithChecksumByLocalId and
        // _deleteLocalFilesByLocalIds all select on it.
        statement.bindLong(3, entity.getLocalId());
        if (entity.getPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPath());
        }
        if (entity.getBucketId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getBucketId());
        }
        // Three timestamps are always bound as longs, and none of the queries in this class read
        // them back except through SELECT *.
        statement.bindLong(6, entity.getTakenAt());
        statement.bindLong(7, entity.getAddedAt());
        statement.bindLong(8, entity.getModifiedAt());
        final int _tmp;
        // is_bucket_enabled_f is the first sort key in reassignPhotoAttrs, so files with it set
        // are preferred when an attribute needs a new representative file.
        _tmp = entity.isBucketEnabled() ? 1 : 0;
        statement.bindLong(9, _tmp);
      }
    };
    // Deletion adapter behind deletePhoto.
    this.__deletionAdapterOfPhotoMasterEntity = new EntityDeletionOrUpdateAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches by key alone, so every other field of the passed entity is ignored.
        return "DELETE FROM `photo_master` WHERE `photo_autoid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PhotoMasterEntity entity) {
        // Only the key is bound. An entity whose autoId is 0 deletes nothing unless a row happens
        // to be stored with key 0.
        statement.bindLong(1, entity.getAutoId());
      }
    };
    // Update adapter behind _updateFilter.
    this.__updateAdapterOfPhotoFilterEntity = new EntityDeletionOrUpdateAdapter<PhotoFilterEntity>(__db) {
      @Override
      public String createQuery() {
        // The SET list rewrites the key with the same value it is matched on, so the row keeps its
        // identity while every other column is overwritten.
        return "UPDATE OR REPLACE `photo_filter` SET `filter_autoid` = ?,`is_uploaded` = ?,`media_type` = ? WHERE `filter_autoid` = ?";
      }

      // Binds the three columns, then the key again for the WHERE clause.
      @Override
      public void bind(SupportSQLiteStatement statement, PhotoFilterEntity entity) {
        // autoId is bound twice: at index 1 as the new key and at index 4 as the row to match. The
        // key therefore never changes through this adapter.
        statement.bindLong(1, entity.getAutoId());
        final Integer _tmp;
        if (entity.isUploaded() == null) {
          _tmp = null;
        } else {
          _tmp = entity.isUploaded() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getMediaType());
        }
        // WHERE filter_autoid = ? takes the entity's autoId. If no row has it, the update changes
        // nothing and returns 0.
        statement.bindLong(4, entity.getAutoId());
      }
    };
    // Update adapter behind updatePhoto, rewriting all 21 photo_master columns.
    this.__updateAdapterOfPhotoMasterEntity = new EntityDeletionOrUpdateAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        // 22 placeholders: the 21 columns in the same order as the insert, then the key for the
        // WHERE clause.
        return "UPDATE OR REPLACE `photo_master` SET `photo_autoid` = ?,`attr_id_p` = ?,`backend_id` = ?,`user_id` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ?,`created_orig_at` = ?,`description` = ?,`self_url` = ?,`preview_url` = ?,`small_url` = ?,`middle_url` = ?,`content_url` = ?,`client_created_at` = ?,`client_modified_at` = ?,`backend_is_exist` = ?,`backend_trash_is_exist` = ?,`upload_status` = ?,`is_deleted` = ?,`is_my_own_photo` = ? WHERE `photo_autoid` = ?";
      }

      // Mirrors the insert binding for indexes 1 to 21 and adds the key at 22.
      @Override
      public void bind(SupportSQLiteStatement statement, PhotoMasterEntity entity) {
        // Index 1 sets the key to the entity's own autoId, which is the same value bound at index
        // 22, so the matched row keeps its key.
        statement.bindLong(1, entity.getAutoId());
        statement.bindLong(2, entity.getAttrId());
        if (entity.getBackendId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getBackendId());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getUserId());
        }
        if (entity.getCreatedAt() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getCreatedAt());
        }
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getUpdatedAt());
        }
        if (entity.getDeletedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDeletedAt());
        }
        statement.bindLong(8, entity.getCreatedOrigAt());
        if (entity.getDescription() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDescription());
        }
        if (entity.getSelfUrl() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSelfUrl());
        }
        if (entity.getPreviewUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPreviewUrl());
        }
        if (entity.getThumbSmallUrl() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getThumbSmallUrl());
        }
        if (entity.getThumbMiddleUrl() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getThumbMiddleUrl());
        }
        if (entity.getContentUrl() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getContentUrl());
        }
        if (entity.getClientCreatedAt() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getClientCreatedAt());
        }
        if (entity.getClientModifiedAt() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getClientModifiedAt());
        }
        // Booleans become 1 or 0, the same encoding the read paths decode with != 0.
        final int _tmp;
        _tmp = entity.getBackendIsExist() ? 1 : 0;
        statement.bindLong(17, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.getBackendTrashIsExist() ? 1 : 0;
        statement.bindLong(18, _tmp_1);
        if (entity.getUploadStatus() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getUploadStatus());
        }
        final int _tmp_2;
        _tmp_2 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(20, _tmp_2);
        final int _tmp_3;
        _tmp_3 = entity.isMyOwn() ? 1 : 0;
        statement.bindLong(21, _tmp_3);
        // Index 22 selects the row. An autoId that no row has leaves the table unchanged and makes
        // updatePhoto return 0.
        statement.bindLong(22, entity.getAutoId());
      }
    };
    // Update adapter behind updatePhotoAttr, rewriting all 13 photo_attr columns.
    this.__updateAdapterOfPhotoAttrEntity = new EntityDeletionOrUpdateAdapter<PhotoAttrEntity>(__db) {
      @Override
      public String createQuery() {
        // 14 placeholders: 13 columns in insert order plus attr_autoid for the WHERE clause.
        return "UPDATE OR REPLACE `photo_attr` SET `attr_autoid` = ?,`file_id` = ?,`file_path` = ?,`file_local_id` = ?,`media_type` = ?,`mime_type` = ?,`width` = ?,`height` = ?,`longitude` = ?,`latitude` = ?,`size` = ?,`checksum` = ?,`is_bucket_enabled_a` = ? WHERE `attr_autoid` = ?";
      }

      // Same binding as the attr insert for indexes 1 to 13, then the key at 14.
      @Override
      public void bind(SupportSQLiteStatement statement, PhotoAttrEntity entity) {
        statement.bindLong(1, entity.getAutoId());
        statement.bindLong(2, entity.getFileId());
        if (entity.getFilePath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getFilePath());
        }
        if (entity.getFileLocalId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getFileLocalId());
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getMediaType());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getMimeType());
        }
        statement.bindLong(7, entity.getWidth());
        statement.bindLong(8, entity.getHeight());
        statement.bindDouble(9, entity.getLongitude());
        statement.bindDouble(10, entity.getLatitude());
        statement.bindLong(11, entity.getSize());
        if (entity.getChecksum() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getChecksum());
        }
        final int _tmp;
        _tmp = entity.isBucketEnabled() ? 1 : 0;
        statement.bindLong(13, _tmp);
        // The key at index 14 must match the one at index 1, so updatePhotoAttr cannot move an
        // attribute to another key.
        statement.bindLong(14, entity.getAutoId());
      }
    };
    // Update adapter behind updateLocalFile, rewriting all nine local_file columns.
    this.__updateAdapterOfLocalFileEntity = new EntityDeletionOrUpdateAdapter<LocalFileEntity>(__db) {
      @Override
      public String createQuery() {
        // Ten placeholders: nine columns in insert order plus file_autoid for the WHERE clause.
        return "UPDATE OR REPLACE `local_file` SET `file_autoid` = ?,`attr_id_f` = ?,`local_id` = ?,`path` = ?,`bucket_id_f` = ?,`taken_at` = ?,`added_at` = ?,`modified_at` = ?,`is_bucket_enabled_f` = ? WHERE `file_autoid` = ?";
      }

      // Same binding as the file insert, then the key at index 10.
      @Override
      public void bind(SupportSQLiteStatement statement, LocalFileEntity entity) {
        statement.bindLong(1, entity.getAutoId());
        statement.bindLong(2, entity.getAttrId());
        statement.bindLong(3, entity.getLocalId());
        if (entity.getPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPath());
        }
        if (entity.getBucketId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getBucketId());
        }
        statement.bindLong(6, entity.getTakenAt());
        statement.bindLong(7, entity.getAddedAt());
        statement.bindLong(8, entity.getModifiedAt());
        final int _tmp;
        _tmp = entity.isBucketEnabled() ? 1 : 0;
        statement.bindLong(9, _tmp);
        // Index 10 picks the row by file_autoid. A different attrId at index 2 moves the file to
        // another attribute without changing its key.
        statement.bindLong(10, entity.getAutoId());
      }
    };
    // Clears the filter table entirely. Afterwards getFilter returns null and both CASE tests in
    // the filtered queries fall to ELSE 1, so nothing is filtered.
    this.__preparedStmtOfClearFilter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM photo_filter";
        return _query;
      }
    };
    // First pass of the timeline sweep.
    this.__preparedStmtOfMarkBackendTimelinePhotosNotExist = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears backend_is_exist on every uploaded row currently in the timeline. Trashed and
        // local-only rows are not touched, so the later pass cannot remove them from the timeline.
        final String _query = "UPDATE photo_master\n"
                + "        SET backend_is_exist = 0\n"
                + "        WHERE backend_id IS NOT NULL -- photo was uploaded to backend\n"
                + "            AND is_deleted = 0       -- photo is in the timeline\n"
                + "    ";
        return _query;
      }
    };
    // Last pass of the timeline sweep.
    this.__preparedStmtOfMarkBackendTimelineNonExistingPhotosDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Any uploaded timeline row whose flag is still 0 after the exist-by-ids pass is marked
        // deleted. deleted_at is left unchanged, so a row with a positive deleted_at lands in the
        // trash view while one with 0 or NULL is simply gone. Example: rows 1, 2 and 3 cleared;
        // ids 1 and 3 reported; row 2 gets is_deleted 1.
        final String _query = "UPDATE photo_master\n"
                + "        SET is_deleted = 1\n"
                + "        WHERE backend_is_exist = 0\n"
                + "            AND backend_id IS NOT NULL  -- photo was uploaded to backend\n"
                + "            AND is_deleted = 0          -- photo is in the timeline\n"
                + "    ";
        return _query;
      }
    };
    // First pass of the trash sweep.
    this.__preparedStmtOfMarkBackendTrashPhotosNotExist = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears backend_trash_is_exist only on uploaded rows that are in the trash, meaning
        // is_deleted non-zero and deleted_at above 0.
        final String _query = "UPDATE photo_master\n"
                + "        SET backend_trash_is_exist = 0\n"
                + "        WHERE backend_id IS NOT NULL -- photo was uploaded to backend\n"
                + "            AND is_deleted != 0      -- photo is not in timeline\n"
                + "            AND deleted_at > 0       -- photo is in trash\n"
                + "    ";
        return _query;
      }
    };
    // Last pass of the trash sweep.
    this.__preparedStmtOfMarkBackendTrashNonExistingPhotosDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Trashed uploaded rows whose trash flag is still 0 get deleted_at 0 and keep is_deleted
        // non-zero, which is the state the queries here treat as gone. The deleted_at > 0 test
        // skips rows the timeline sweep already restored, since restoring sets deleted_at to 0.
        final String _query = "UPDATE photo_master\n"
                + "        SET deleted_at = 0  -- set photo not in the trash\n"
                + "        WHERE backend_trash_is_exist = 0\n"
                + "            AND backend_id IS NOT NULL  -- photo was uploaded to backend\n"
                + "            AND is_deleted != 0 -- photo still not in timeline\n"
                + "            AND deleted_at > 0  -- photo was not restored from trash during timeline reading\n"
                + "    ";
        return _query;
      }
    };
    // Bulk restore, applied to every trashed row whether or not it has a backend id.
    this.__preparedStmtOfMarkAllTrashedPhotosRestored = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Moves every trashed row back to the timeline state by setting is_deleted 0 and
        // deleted_at 0. Rows already gone, with deleted_at 0, are not revived.
        final String _query = "UPDATE photo_master\n"
                + "        SET is_deleted = 0, deleted_at = 0\n"
                + "        WHERE\n"
                + "            is_deleted != 0\n"
                + "            AND\n"
                + "            deleted_at > 0\n"
                + "    ";
        return _query;
      }
    };
    // Bulk permanent delete, applied to every trashed row.
    this.__preparedStmtOfMarkAllTrashedPhotosDeletedPermanently = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Puts every trashed row into the gone state. The rows stay in photo_master, so
        // getPhotoByBackendId and similar lookups still find them.
        final String _query = "UPDATE photo_master\n"
                + "        SET is_deleted = 1, deleted_at = 0\n"
                + "        WHERE\n"
                + "            is_deleted != 0\n"
                + "            AND\n"
                + "            deleted_at > 0\n"
                + "    ";
        return _query;
      }
    };
    // Removes photos that only exist locally and no longer have a file.
    this.__preparedStmtOfDeleteLocalOnlyPhotosIfNoFilesAssociated = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes rows with no backend id whose attribute has file_id 0. Example: attr 9 with
        // file_id 0 is deleted; attr 9 with file_id 3 is kept; a missing attr row makes the
        // subquery NULL, NULL = 0 is not true, and the photo is kept.
        final String _query = "DELETE FROM photo_master\n"
                + "        WHERE\n"
                + "            backend_id IS NULL\n"
                + "            AND\n"
                + "            (SELECT file_id FROM photo_attr WHERE photo_attr.attr_autoid = photo_master.attr_id_p) = 0\n"
                + "    ";
        return _query;
      }
    };
    // Points each attribute at a file that still belongs to it.
    this.__preparedStmtOfReassignPhotoAttrs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only attributes that have files but whose file_id is not one of them are updated. The
        // three subqueries share one ORDER BY, so id, path and local id all come from the same
        // file: enabled files first, then the highest file_autoid. Example: files 10 (enabled 0),
        // 12 (enabled 1) and 15 (enabled 0) give file 12; with none enabled, file 15.
        final String _query = "UPDATE photo_attr \n"
                + "        SET\n"
                + "            file_id = (SELECT file_autoid FROM local_file\n"
                + "                       WHERE attr_id_f = photo_attr.attr_autoid\n"
                + "                       ORDER BY local_file.is_bucket_enabled_f DESC,\n"
                + "                                local_file.file_autoid DESC\n"
                + "                                LIMIT 1),\n"
                + "            file_path = (SELECT path FROM local_file\n"
                + "                         WHERE attr_id_f = photo_attr.attr_autoid\n"
                + "                         ORDER BY local_file.is_bucket_enabled_f DESC,\n"
                + "                                  local_file.file_autoid DESC\n"
                + "                                  LIMIT 1),\n"
                + "            file_local_id = (SELECT local_id FROM local_file\n"
                + "                             WHERE attr_id_f = photo_attr.attr_autoid\n"
                + "                             ORDER BY local_file.is_bucket_enabled_f DESC,\n"
                + "                                      local_file.file_autoid DESC\n"
                + "                                      LIMIT 1)\n"
                + "        WHERE\n"
                + "            EXISTS (SELECT file_autoid FROM local_file WHERE attr_id_f = photo_attr.attr_autoid)\n"
                + "            AND\n"
                + "            file_id NOT IN (SELECT file_autoid FROM local_file WHERE attr_id_f = photo_attr.attr_autoid)\n"
                + "    ";
        return _query;
      }
    };
    // Resets the file reference of attributes that have no files left.
    this.__preparedStmtOfCleanInvalidRefsInPhotoAttrs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Attributes with no local_file rows get file_id 0 and NULL path and local id. The 0
        // written here is the value deleteLocalOnlyPhotosIfNoFilesAssociated tests for.
        final String _query = "UPDATE photo_attr\n"
                + "        SET file_id = 0, file_path = NULL, file_local_id = NULL\n"
                + "        WHERE NOT EXISTS (SELECT file_autoid FROM local_file WHERE attr_id_f = photo_attr.attr_autoid)\n"
                + "    ";
        return _query;
      }
    };
    // Removes attributes no photo points to.
    this.__preparedStmtOfDeleteOrphanPhotoAttrs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // An attribute survives while at least one photo_master row has it as attr_id_p, whether
        // that photo is in the timeline, the trash or gone.
        final String _query = "DELETE FROM photo_attr\n"
                + "        WHERE NOT EXISTS (SELECT photo_autoid FROM photo_master WHERE attr_id_p = photo_attr.attr_autoid)\n"
                + "    ";
        return _query;
      }
    };
    // Removes files whose attribute row is gone.
    this.__preparedStmtOfDeleteLeakedLocalFiles = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This catches files left behind by deleteOrphanPhotoAttrs or deleteAllAttrs, since
        // nothing here cascades from photo_attr to local_file.
        final String _query = "DELETE FROM local_file\n"
                + "        WHERE NOT EXISTS\n"
                + "            (SELECT attr_autoid FROM photo_attr WHERE photo_attr.attr_autoid = local_file.attr_id_f)\n"
                + "    ";
        return _query;
      }
    };
    // This wipe and the three below it empty one table each, and they do not touch the other
    // tables.
    this.__preparedStmtOfDeleteAllPhotos = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM photo_master";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllAttrs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM photo_attr";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllFiles = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM local_file";
        return _query;
      }
    };
    // The upload table is only ever emptied here; no other method in this class reads or writes
    // it.
    this.__preparedStmtOfDeleteAllUploads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM upload";
        return _query;
      }
    };
  }

  // Returns an empty list. Every binding here writes booleans as 0 or 1 inline, so no converter
  // classes are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Deletes files whose local_id is in the list and returns how many rows went. Null entries bind
  // NULL, which never equals a stored id. Duplicates match the same row once. An empty list yields
  // IN (), which SQLite accepts as matching nothing.
  @Override
  public int _deleteLocalFilesByLocalIds(final List<Long> localIds) {
    // builds the IN (...) list with one placeholder per id
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM local_file WHERE local_id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, localIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The SQL text depends on the list size, so a statement is compiled for each call instead of
    // being taken from a shared one.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : localIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The delete runs in its own transaction, or joins the caller's when one is open, and it rolls
    // back if executeUpdateDelete throws.
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed, which becomes this method's
      // result.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts the filter row and returns its row id, or -1 when OR IGNORE skipped it.
  @Override
  public long _insertFilter(final PhotoFilterEntity filter) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfPhotoFilterEntity.insertAndReturnId(filter);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Middle pass of the timeline sweep: sets backend_is_exist to 1 for the listed photo_autoid
  // values so the last pass keeps them. It does not check is_deleted or backend_id, so any listed
  // row is flagged.
  @Override
  public void _markBackendTimelinePhotosExistByAutoIds(final List<Long> autoIds) {
    // builds the IN (...) list with one placeholder per id
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE photo_master\n"
            + "        SET backend_is_exist = 1\n"
            + "        WHERE photo_autoid IN (");
    StringUtil.appendPlaceholders(_stringBuilder, autoIds.size());
    _stringBuilder.append(")\n    ");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : autoIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Runs in a transaction so the whole list is flagged or none of it is.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Middle pass of the trash sweep. Besides setting backend_trash_is_exist, it forces is_deleted
  // to 1, so a listed row that was in the timeline leaves it; it shows in the trash only if
  // deleted_at is above 0.
  @Override
  public void _markBackendTrashPhotosExistByAutoIds(final List<Long> autoIds) {
    // builds the IN (...) list with one placeholder per id
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE photo_master\n"
            + "        SET backend_trash_is_exist = 1, is_deleted = 1\n"
            + "        WHERE photo_autoid IN (");
    StringUtil.appendPlaceholders(_stringBuilder, autoIds.size());
    _stringBuilder.append(")\n    ");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : autoIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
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

  // Sets is_deleted 1 on the listed photos and leaves deleted_at as it was. Example: deleted_at
  // 700 puts the photo in the trash views; deleted_at 0 makes it gone.
  @Override
  public void _markPhotosDeletedByAutoId(final List<Long> autoIds) {
    // builds the IN (...) list with one placeholder per id
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE photo_master SET is_deleted = 1 WHERE photo_autoid IN (");
    StringUtil.appendPlaceholders(_stringBuilder, autoIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : autoIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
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

  // Moves the listed backend ids to the gone state with is_deleted 1 and deleted_at 0. Null
  // entries match nothing.
  @Override
  public void _markPhotosDeletedPermanentlyByBackendId(final List<String> backendIds) {
    // builds the IN (...) list with one placeholder per id
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE photo_master\n"
            + "        SET is_deleted = 1, deleted_at = 0\n"
            + "        WHERE backend_id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, backendIds.size());
    _stringBuilder.append(")\n    ");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : backendIds) {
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

  // Puts the listed backend ids back into the timeline with is_deleted 0 and deleted_at 0, from
  // either the trash or the gone state.
  @Override
  public void _markPhotosRestoredByBackendId(final List<String> backendIds) {
    // builds the IN (...) list with one placeholder per id
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE photo_master\n"
            + "        SET is_deleted = 0, deleted_at = 0\n"
            + "        WHERE backend_id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, backendIds.size());
    _stringBuilder.append(")\n    ");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : backendIds) {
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

  // Writes the same values as _markPhotosDeletedPermanentlyByBackendId, is_deleted 1 and
  // deleted_at 0, for the listed backend ids.
  @Override
  public void _markTrashedPhotosDeletedByBackendId(final List<String> backendIds) {
    // builds the IN (...) list with one placeholder per id
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE photo_master\n"
            + "        SET is_deleted = 1, deleted_at = 0\n"
            + "        WHERE backend_id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, backendIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : backendIds) {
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

  // Overwrites the filter row matching the entity's autoId. If that key has no row, nothing
  // changes.
  @Override
  public void _updateFilter(final PhotoFilterEntity filter) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPhotoFilterEntity.handle(filter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the shared statement that resets file references on attributes with no files, inside a
  // transaction.
  @Override
  public void cleanInvalidRefsInPhotoAttrs() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction starts and released in finally after it ends, so a failing
    // update still returns the statement for reuse.
    final SupportSQLiteStatement _stmt = __preparedStmtOfCleanInvalidRefsInPhotoAttrs.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCleanInvalidRefsInPhotoAttrs.release(_stmt);
    }
  }

  // Empties photo_filter inside a transaction, which removes any active filter.
  @Override
  public void clearFilter() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearFilter.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearFilter.release(_stmt);
    }
  }

  // Deletes every photo_attr row. Photos keep their attr_id_p values, which then match nothing in
  // the LEFT JOIN reads.
  @Override
  public void deleteAllAttrs() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllAttrs.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllAttrs.release(_stmt);
    }
  }

  // Deletes every local_file row. Attribute file references stay until reassignPhotoAttrs or
  // cleanInvalidRefsInPhotoAttrs runs.
  @Override
  public void deleteAllFiles() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllFiles.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllFiles.release(_stmt);
    }
  }

  // Deletes every photo_master row. Attributes and files remain until the orphan and leak cleanups
  // run.
  @Override
  public void deleteAllPhotos() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPhotos.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllPhotos.release(_stmt);
    }
  }

  // Empties the upload table inside a transaction.
  @Override
  public void deleteAllUploads() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllUploads.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllUploads.release(_stmt);
    }
  }

  // Runs deleteLeakedLocalFiles' statement. Useful after deleteOrphanPhotoAttrs, because the files
  // it removes are those whose attribute row no longer exists.
  @Override
  public void deleteLeakedLocalFiles() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLeakedLocalFiles.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLeakedLocalFiles.release(_stmt);
    }
  }

  // Runs the inherited deleteLocalFilesByLocalIds inside one transaction and returns its result.
  // If it throws, setTransactionSuccessful is skipped and endTransaction rolls back every change
  // it made.
  @Override
  public int deleteLocalFilesByLocalIds(final List<Long> localIds) {
    __db.beginTransaction();
    try {
      final int _result = super.deleteLocalFilesByLocalIds(localIds);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the local-only photo cleanup. Photos only qualify once their attribute's file_id is 0, as
  // cleanInvalidRefsInPhotoAttrs leaves it.
  @Override
  public void deleteLocalOnlyPhotosIfNoFilesAssociated() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLocalOnlyPhotosIfNoFilesAssociated.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLocalOnlyPhotosIfNoFilesAssociated.release(_stmt);
    }
  }

  // Runs the orphan attribute cleanup. Photos deleted just before free their attributes for
  // removal here.
  @Override
  public void deleteOrphanPhotoAttrs() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrphanPhotoAttrs.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOrphanPhotoAttrs.release(_stmt);
    }
  }

  // Deletes one photo_master row by its autoId inside a transaction. The adapter returns a count,
  // which is dropped here.
  @Override
  public void deletePhoto(final PhotoMasterEntity photo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPhotoMasterEntity.handle(photo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns every local_id in local_file in no particular order, with duplicates kept. An empty
  // table yields an empty list.
  @Override
  public List<Long> getAllLocalFileLocalIds() {
    final String _sql = "SELECT local_id FROM local_file";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Reads with a blocking cursor on the calling thread, then closes it and returns the pooled
    // query in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        // NULL entries are kept as null elements rather than skipped.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Emits the user's own timeline photos taken between createdFrom and createdTo inclusive, newest
  // first. The query reruns and emits again whenever photo_master or photo_attr changes.
  @Override
  public Observable<List<TimelineItemDto>> getAllTimelineItemsInRangeAsync(final long createdFrom,
      final long createdTo) {
    // The LEFT JOIN keeps photos without an attribute row. For those, is_bucket_enabled_a is NULL
    // and NULL != 0 is not true, so they appear only when backend_id is set. Example: a local
    // photo whose attribute has is_bucket_enabled_a 0 is hidden; the same photo with a backend id
    // shows.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            self_url,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            content_url,\n"
            + "            size,\n"
            + "            checksum,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted = 0\n"
            + "            AND\n"
            + "            (is_bucket_enabled_a != 0 OR backend_id IS NOT NULL)\n"
            + "            AND\n"
            + "            created_orig_at >= ?\n"
            + "            AND\n"
            + "            created_orig_at <= ?\n"
            + "            AND \n"
            + "            is_my_own_photo = 1\n"
            + "        ORDER BY created_orig_at DESC \n"
            + "    ";
    // Two parameters, bound in SQL order: the lower bound and then the upper bound on
    // created_orig_at.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, createdFrom);
    _argIndex = 2;
    _statement.bindLong(_argIndex, createdTo);
    // The listed tables are the ones whose changes trigger a rerun. A write to any other table
    // does not refresh this stream.
    return RxRoom.createObservable(__db, new String[]{"photo_master", "photo_attr"}, new Callable<List<TimelineItemDto>>() {
      // The pooled query stays bound for every rerun, so it is returned to the pool only when this
      // callable is finalized, not after each call.
      @Override
      public void finalize() {
        _statement.release();
      }

      // Runs once per emission and builds a new list each time.
      @Override
      public List<TimelineItemDto> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions 0 to 19 follow the SELECT list order, so reordering the SELECT means
          // renumbering every getter below.
          final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimelineItemDto _item;
            final long _tmpPhotoAutoId;
            _tmpPhotoAutoId = _cursor.getLong(0);
            final boolean _tmpIsMyOwn;
            final int _tmp;
            // is_my_own_photo is read as int and any non-zero value becomes true.
            _tmp = _cursor.getInt(1);
            _tmpIsMyOwn = _tmp != 0;
            final String _tmpBackendId;
            if (_cursor.isNull(2)) {
              _tmpBackendId = null;
            } else {
              _tmpBackendId = _cursor.getString(2);
            }
            final Long _tmpUserId;
            if (_cursor.isNull(3)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getLong(3);
            }
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(4);
            final Long _tmpUpdatedAt;
            if (_cursor.isNull(5)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getLong(5);
            }
            final String _tmpDescription;
            if (_cursor.isNull(6)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(6);
            }
            final String _tmpMediaType;
            if (_cursor.isNull(7)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(7);
            }
            final int _tmpWidth;
            // Width and height are read with getInt without a null check, unlike the string and
            // nullable columns around them.
            _tmpWidth = _cursor.getInt(8);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(9);
            final String _tmpSelfUrl;
            if (_cursor.isNull(10)) {
              _tmpSelfUrl = null;
            } else {
              _tmpSelfUrl = _cursor.getString(10);
            }
            final String _tmpPreviewUrl;
            if (_cursor.isNull(11)) {
              _tmpPreviewUrl = null;
            } else {
              _tmpPreviewUrl = _cursor.getString(11);
            }
            final String _tmpSmallUrl;
            if (_cursor.isNull(12)) {
              _tmpSmallUrl = null;
            } else {
              _tmpSmallUrl = _cursor.getString(12);
            }
            final String _tmpMiddleUrl;
            if (_cursor.isNull(13)) {
              _tmpMiddleUrl = null;
            } else {
              _tmpMiddleUrl = _cursor.getString(13);
            }
            final String _tmpContentUrl;
            if (_cursor.isNull(14)) {
              _tmpContentUrl = null;
            } else {
              _tmpContentUrl = _cursor.getString(14);
            }
            final long _tmpSize;
            _tmpSize = _cursor.getLong(15);
            final String _tmpChecksum;
            if (_cursor.isNull(16)) {
              _tmpChecksum = null;
            } else {
              _tmpChecksum = _cursor.getString(16);
            }
            final String _tmpFilePath;
            if (_cursor.isNull(17)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(17);
            }
            final Long _tmpFileLocalId;
            if (_cursor.isNull(18)) {
              _tmpFileLocalId = null;
            } else {
              _tmpFileLocalId = _cursor.getLong(18);
            }
            final String _tmpUploadStatus;
            if (_cursor.isNull(19)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(19);
            }
            // Constructor arguments follow the SELECT order, and each nullable column has already
            // become null when its value was NULL.
            _item = new TimelineItemDto(_tmpPhotoAutoId,_tmpIsMyOwn,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Same selection as getAllTimelineItemsInRangeAsync but unbounded in time and paged, newest
  // first.
  @Override
  public PagingSource<Integer, TimelineItemDto> getAllTimelineItemsPagingSource() {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            self_url,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            content_url,\n"
            + "            size,\n"
            + "            checksum,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted = 0\n"
            + "            AND\n"
            + "            (is_bucket_enabled_a != 0 OR backend_id IS NOT NULL)\n"
            + "            AND \n"
            + "            is_my_own_photo = 1\n"
            + "        ORDER BY created_orig_at DESC \n"
            + "    ";
    // No parameters. The paging source adds LIMIT and OFFSET around this query for each page it
    // loads.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The paging source watches photo_master and photo_attr and invalidates itself when either
    // changes, so the pager reloads from a fresh source.
    return new LimitOffsetPagingSource<TimelineItemDto>(_statement, __db, "photo_master", "photo_attr") {
      // Converts one page of rows. The cursor columns keep the SELECT order, so the same fixed
      // indexes apply as in the observable queries.
      @Override
      public List<TimelineItemDto> convertRows(final Cursor _cursor) {
        final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final TimelineItemDto _item;
          final long _tmpPhotoAutoId;
          _tmpPhotoAutoId = _cursor.getLong(0);
          final boolean _tmpIsMyOwn;
          final int _tmp;
          _tmp = _cursor.getInt(1);
          _tmpIsMyOwn = _tmp != 0;
          final String _tmpBackendId;
          if (_cursor.isNull(2)) {
            _tmpBackendId = null;
          } else {
            _tmpBackendId = _cursor.getString(2);
          }
          final Long _tmpUserId;
          if (_cursor.isNull(3)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _cursor.getLong(3);
          }
          final long _tmpCreatedOrigAt;
          _tmpCreatedOrigAt = _cursor.getLong(4);
          final Long _tmpUpdatedAt;
          if (_cursor.isNull(5)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _cursor.getLong(5);
          }
          final String _tmpDescription;
          if (_cursor.isNull(6)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(6);
          }
          final String _tmpMediaType;
          if (_cursor.isNull(7)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = _cursor.getString(7);
          }
          final int _tmpWidth;
          _tmpWidth = _cursor.getInt(8);
          final int _tmpHeight;
          _tmpHeight = _cursor.getInt(9);
          final String _tmpSelfUrl;
          if (_cursor.isNull(10)) {
            _tmpSelfUrl = null;
          } else {
            _tmpSelfUrl = _cursor.getString(10);
          }
          final String _tmpPreviewUrl;
          if (_cursor.isNull(11)) {
            _tmpPreviewUrl = null;
          } else {
            _tmpPreviewUrl = _cursor.getString(11);
          }
          final String _tmpSmallUrl;
          if (_cursor.isNull(12)) {
            _tmpSmallUrl = null;
          } else {
            _tmpSmallUrl = _cursor.getString(12);
          }
          final String _tmpMiddleUrl;
          if (_cursor.isNull(13)) {
            _tmpMiddleUrl = null;
          } else {
            _tmpMiddleUrl = _cursor.getString(13);
          }
          final String _tmpContentUrl;
          if (_cursor.isNull(14)) {
            _tmpContentUrl = null;
          } else {
            _tmpContentUrl = _cursor.getString(14);
          }
          final long _tmpSize;
          _tmpSize = _cursor.getLong(15);
          final String _tmpChecksum;
          if (_cursor.isNull(16)) {
            _tmpChecksum = null;
          } else {
            _tmpChecksum = _cursor.getString(16);
          }
          final String _tmpFilePath;
          if (_cursor.isNull(17)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _cursor.getString(17);
          }
          final Long _tmpFileLocalId;
          if (_cursor.isNull(18)) {
            _tmpFileLocalId = null;
          } else {
            _tmpFileLocalId = _cursor.getLong(18);
          }
          final String _tmpUploadStatus;
          if (_cursor.isNull(19)) {
            _tmpUploadStatus = null;
          } else {
            _tmpUploadStatus = _cursor.getString(19);
          }
          _item = new TimelineItemDto(_tmpPhotoAutoId,_tmpIsMyOwn,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  // Emits the user's own trashed, uploaded photos taken within the inclusive range, ordered by
  // when they were trashed, most recent first.
  @Override
  public Observable<List<TimelineItemDto>> getAllTrashedItemsInRangeAsync(final long createdFrom,
      final long createdTo) {
    // Trash here means is_deleted non-zero and deleted_at above 0, and only rows with a backend id
    // count. The sort is deleted_at descending, not created_orig_at.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            self_url,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            content_url,\n"
            + "            size,\n"
            + "            checksum,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted != 0\n"
            + "            AND\n"
            + "            deleted_at > 0\n"
            + "            AND\n"
            + "            backend_id IS NOT NULL\n"
            + "            AND\n"
            + "            created_orig_at >= ?\n"
            + "            AND\n"
            + "            created_orig_at <= ?\n"
            + "            AND \n"
            + "            is_my_own_photo = 1\n"
            + "        ORDER BY deleted_at DESC \n"
            + "    ";
    // Binds the range in the same order as the observable timeline query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, createdFrom);
    _argIndex = 2;
    _statement.bindLong(_argIndex, createdTo);
    // Reruns on changes to photo_master or photo_attr, so restoring or permanently deleting a
    // photo removes it from the next emission.
    return RxRoom.createObservable(__db, new String[]{"photo_master", "photo_attr"}, new Callable<List<TimelineItemDto>>() {
      // Releases the pooled query only when the callable is collected, since every rerun needs its
      // bindings.
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<TimelineItemDto> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Fixed positions again, matching the shared 20-column SELECT list.
          final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimelineItemDto _item;
            final long _tmpPhotoAutoId;
            _tmpPhotoAutoId = _cursor.getLong(0);
            final boolean _tmpIsMyOwn;
            final int _tmp;
            _tmp = _cursor.getInt(1);
            _tmpIsMyOwn = _tmp != 0;
            final String _tmpBackendId;
            if (_cursor.isNull(2)) {
              _tmpBackendId = null;
            } else {
              _tmpBackendId = _cursor.getString(2);
            }
            final Long _tmpUserId;
            if (_cursor.isNull(3)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getLong(3);
            }
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(4);
            final Long _tmpUpdatedAt;
            if (_cursor.isNull(5)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getLong(5);
            }
            final String _tmpDescription;
            if (_cursor.isNull(6)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(6);
            }
            final String _tmpMediaType;
            if (_cursor.isNull(7)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(7);
            }
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(8);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(9);
            final String _tmpSelfUrl;
            if (_cursor.isNull(10)) {
              _tmpSelfUrl = null;
            } else {
              _tmpSelfUrl = _cursor.getString(10);
            }
            final String _tmpPreviewUrl;
            if (_cursor.isNull(11)) {
              _tmpPreviewUrl = null;
            } else {
              _tmpPreviewUrl = _cursor.getString(11);
            }
            final String _tmpSmallUrl;
            if (_cursor.isNull(12)) {
              _tmpSmallUrl = null;
            } else {
              _tmpSmallUrl = _cursor.getString(12);
            }
            final String _tmpMiddleUrl;
            if (_cursor.isNull(13)) {
              _tmpMiddleUrl = null;
            } else {
              _tmpMiddleUrl = _cursor.getString(13);
            }
            final String _tmpContentUrl;
            if (_cursor.isNull(14)) {
              _tmpContentUrl = null;
            } else {
              _tmpContentUrl = _cursor.getString(14);
            }
            final long _tmpSize;
            _tmpSize = _cursor.getLong(15);
            final String _tmpChecksum;
            if (_cursor.isNull(16)) {
              _tmpChecksum = null;
            } else {
              _tmpChecksum = _cursor.getString(16);
            }
            final String _tmpFilePath;
            if (_cursor.isNull(17)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(17);
            }
            final Long _tmpFileLocalId;
            if (_cursor.isNull(18)) {
              _tmpFileLocalId = null;
            } else {
              _tmpFileLocalId = _cursor.getLong(18);
            }
            final String _tmpUploadStatus;
            if (_cursor.isNull(19)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(19);
            }
            _item = new TimelineItemDto(_tmpPhotoAutoId,_tmpIsMyOwn,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Paged version of the trashed list without the time range. It orders by created_orig_at
  // descending, unlike the ranged trash query.
  @Override
  public PagingSource<Integer, TimelineItemDto> getAllTrashedItemsPagingSource() {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            self_url,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            content_url,\n"
            + "            size,\n"
            + "            checksum,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted != 0\n"
            + "            AND\n"
            + "            deleted_at > 0\n"
            + "            AND\n"
            + "            backend_id IS NOT NULL\n"
            + "            AND \n"
            + "            is_my_own_photo = 1\n"
            + "        ORDER BY created_orig_at DESC \n"
            + "    ";
    // Parameterless; paging appends its own limit and offset.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Invalidated by writes to photo_master or photo_attr, as with the timeline paging source.
    return new LimitOffsetPagingSource<TimelineItemDto>(_statement, __db, "photo_master", "photo_attr") {
      // Maps each row with the same column positions as the other TimelineItemDto readers.
      @Override
      public List<TimelineItemDto> convertRows(final Cursor _cursor) {
        final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final TimelineItemDto _item;
          final long _tmpPhotoAutoId;
          _tmpPhotoAutoId = _cursor.getLong(0);
          final boolean _tmpIsMyOwn;
          final int _tmp;
          _tmp = _cursor.getInt(1);
          _tmpIsMyOwn = _tmp != 0;
          final String _tmpBackendId;
          if (_cursor.isNull(2)) {
            _tmpBackendId = null;
          } else {
            _tmpBackendId = _cursor.getString(2);
          }
          final Long _tmpUserId;
          if (_cursor.isNull(3)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _cursor.getLong(3);
          }
          final long _tmpCreatedOrigAt;
          _tmpCreatedOrigAt = _cursor.getLong(4);
          final Long _tmpUpdatedAt;
          if (_cursor.isNull(5)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _cursor.getLong(5);
          }
          final String _tmpDescription;
          if (_cursor.isNull(6)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(6);
          }
          final String _tmpMediaType;
          if (_cursor.isNull(7)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = _cursor.getString(7);
          }
          final int _tmpWidth;
          _tmpWidth = _cursor.getInt(8);
          final int _tmpHeight;
          _tmpHeight = _cursor.getInt(9);
          final String _tmpSelfUrl;
          if (_cursor.isNull(10)) {
            _tmpSelfUrl = null;
          } else {
            _tmpSelfUrl = _cursor.getString(10);
          }
          final String _tmpPreviewUrl;
          if (_cursor.isNull(11)) {
            _tmpPreviewUrl = null;
          } else {
            _tmpPreviewUrl = _cursor.getString(11);
          }
          final String _tmpSmallUrl;
          if (_cursor.isNull(12)) {
            _tmpSmallUrl = null;
          } else {
            _tmpSmallUrl = _cursor.getString(12);
          }
          final String _tmpMiddleUrl;
          if (_cursor.isNull(13)) {
            _tmpMiddleUrl = null;
          } else {
            _tmpMiddleUrl = _cursor.getString(13);
          }
          final String _tmpContentUrl;
          if (_cursor.isNull(14)) {
            _tmpContentUrl = null;
          } else {
            _tmpContentUrl = _cursor.getString(14);
          }
          final long _tmpSize;
          _tmpSize = _cursor.getLong(15);
          final String _tmpChecksum;
          if (_cursor.isNull(16)) {
            _tmpChecksum = null;
          } else {
            _tmpChecksum = _cursor.getString(16);
          }
          final String _tmpFilePath;
          if (_cursor.isNull(17)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _cursor.getString(17);
          }
          final Long _tmpFileLocalId;
          if (_cursor.isNull(18)) {
            _tmpFileLocalId = null;
          } else {
            _tmpFileLocalId = _cursor.getLong(18);
          }
          final String _tmpUploadStatus;
          if (_cursor.isNull(19)) {
            _tmpUploadStatus = null;
          } else {
            _tmpUploadStatus = _cursor.getString(19);
          }
          _item = new TimelineItemDto(_tmpPhotoAutoId,_tmpIsMyOwn,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  // Returns the first photo_master row that uses attrId, or null. With several photos on one
  // attribute and no ORDER BY, which one comes back is not specified.
  @Override
  public PhotoMasterEntity getAnyPhotoByAttrId(final long attrId) {
    final String _sql = "SELECT * FROM photo_master WHERE attr_id_p = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // SELECT * does not fix column order, so these lookups resolve indexes by name and throw if
      // a column is missing.
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrId = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfSelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "self_url");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfThumbSmallUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfThumbMiddleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "content_url");
      final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own_photo");
      final PhotoMasterEntity _result;
      // Only the first row is read, and an empty result gives null.
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final String _tmpBackendId;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
        }
        final Long _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final Long _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        final Long _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        final Long _tmpDeletedAt;
        if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null;
        } else {
          _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        }
        final long _tmpCreatedOrigAt;
        _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpSelfUrl;
        if (_cursor.isNull(_cursorIndexOfSelfUrl)) {
          _tmpSelfUrl = null;
        } else {
          _tmpSelfUrl = _cursor.getString(_cursorIndexOfSelfUrl);
        }
        final String _tmpPreviewUrl;
        if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
          _tmpPreviewUrl = null;
        } else {
          _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        }
        final String _tmpThumbSmallUrl;
        if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
          _tmpThumbSmallUrl = null;
        } else {
          _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
        }
        final String _tmpThumbMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
          _tmpThumbMiddleUrl = null;
        } else {
          _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
        }
        final String _tmpContentUrl;
        if (_cursor.isNull(_cursorIndexOfContentUrl)) {
          _tmpContentUrl = null;
        } else {
          _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
        }
        final Long _tmpClientCreatedAt;
        if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
          _tmpClientCreatedAt = null;
        } else {
          _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
        }
        final Long _tmpClientModifiedAt;
        if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
          _tmpClientModifiedAt = null;
        } else {
          _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
        }
        // The four boolean columns are stored as integers, and any non-zero value reads as true.
        final boolean _tmpBackendIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBackendIsExist);
        _tmpBackendIsExist = _tmp != 0;
        final boolean _tmpBackendTrashIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashIsExist);
        _tmpBackendTrashIsExist = _tmp_1 != 0;
        final String _tmpUploadStatus;
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_2 != 0;
        final boolean _tmpIsMyOwn;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyOwn);
        _tmpIsMyOwn = _tmp_3 != 0;
        // Constructor order matches the entity's insert binding order, not the cursor column
        // order.
        _result = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwn);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Emits the number of uploaded timeline photos whose attribute has the given media type,
  // updating on changes to either table. A null type binds NULL; media_type = NULL is never true,
  // so the count is 0.
  @Override
  public Observable<Integer> getBackendItemCountByTypeAsync(final String type) {
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM photo_master \n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            backend_id IS NOT NULL\n"
            + "            AND is_deleted = 0\n"
            + "            AND media_type = ?\n"
            + "    ";
    // One parameter, the media type.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    // Photos without an attribute row are dropped by the media_type test, because the LEFT JOIN
    // leaves that column NULL.
    return RxRoom.createObservable(__db, new String[]{"photo_master", "photo_attr"}, new Callable<Integer>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      // COUNT(*) yields exactly one row per run, and the value is boxed into an Integer.
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Returns how many uploaded photos are in the timeline right now, read once on the calling
  // thread.
  @Override
  public int getBackendPhotosCount() {
    final String _sql = "SELECT COUNT(*) FROM photo_master \n"
            + "        WHERE backend_id IS NOT NULL\n"
            + "        AND is_deleted = 0\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // COUNT(*) returns one row, so the value read is the count; the zero branch only runs if the
      // cursor is empty.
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

  // Returns how many uploaded photos are in the trash, where is_deleted is non-zero and deleted_at
  // is above 0.
  @Override
  public int getBackendTrashPhotosCount() {
    final String _sql = "SELECT COUNT(*) FROM photo_master \n"
            + "        WHERE backend_id IS NOT NULL\n"
            + "            AND is_deleted != 0\n"
            + "            AND deleted_at > 0  -- photo is in trash\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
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

  // Returns the first photo_filter row, or null when the table is empty. The filtered queries read
  // that same row through LIMIT 1.
  @Override
  public PhotoFilterEntity getFilter() {
    final String _sql = "SELECT * FROM photo_filter LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "filter_autoid");
      final int _cursorIndexOfIsUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_uploaded");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final PhotoFilterEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final Boolean _tmpIsUploaded;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsUploaded)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsUploaded);
        }
        // Rebuilds the three-state Boolean: NULL becomes null, 0 becomes false, and any other
        // value becomes true.
        _tmpIsUploaded = _tmp == null ? null : _tmp != 0;
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _result = new PhotoFilterEntity(_tmpAutoId,_tmpIsUploaded,_tmpMediaType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Emits the user's own timeline photos in the inclusive range after applying the stored filter,
  // newest first. It also reruns when photo_filter changes.
  @Override
  public Observable<List<TimelineItemDto>> getFilteredTimelineItemsInRangeAsync(final long createdFrom,
      final long createdTo) {
    // The first CASE reads is_uploaded: 1 keeps only rows with a backend id, 0 keeps only rows
    // without one, and NULL, any other value, or no filter row hits ELSE 1. The second CASE
    // requires media_type to equal the filter's when one is set. Example: filter (NULL, 'video')
    // keeps only videos, uploaded or not.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            self_url,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            content_url,\n"
            + "            size,\n"
            + "            checksum,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted = 0\n"
            + "            AND\n"
            + "            (is_bucket_enabled_a != 0 OR backend_id IS NOT NULL)\n"
            + "            AND CASE (SELECT is_uploaded FROM photo_filter LIMIT 1)\n"
            + "                WHEN 1 THEN backend_id IS NOT NULL\n"
            + "                WHEN 0 THEN backend_id IS NULL \n"
            + "                ELSE 1\n"
            + "                END\n"
            + "            AND CASE\n"
            + "                WHEN (SELECT photo_filter.media_type FROM photo_filter LIMIT 1) IS NOT NULL\n"
            + "                    THEN media_type = (SELECT photo_filter.media_type FROM photo_filter LIMIT 1)\n"
            + "                ELSE 1\n"
            + "                END\n"
            + "            AND\n"
            + "            created_orig_at >= ?\n"
            + "            AND\n"
            + "            created_orig_at <= ?\n"
            + "            AND\n"
            + "            is_my_own_photo = 1\n"
            + "        ORDER BY created_orig_at DESC \n"
            + "    ";
    // Two parameters bound in order: the start of the range, then the end of the range.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, createdFrom);
    _argIndex = 2;
    _statement.bindLong(_argIndex, createdTo);
    // photo_filter is listed, so calling setFilter or clearFilter makes this stream emit a
    // refiltered list.
    return RxRoom.createObservable(__db, new String[]{"photo_master", "photo_attr",
        "photo_filter"}, new Callable<List<TimelineItemDto>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      // Builds the list from fixed column positions, as the other timeline readers do.
      @Override
      public List<TimelineItemDto> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimelineItemDto _item;
            final long _tmpPhotoAutoId;
            _tmpPhotoAutoId = _cursor.getLong(0);
            final boolean _tmpIsMyOwn;
            final int _tmp;
            _tmp = _cursor.getInt(1);
            _tmpIsMyOwn = _tmp != 0;
            final String _tmpBackendId;
            if (_cursor.isNull(2)) {
              _tmpBackendId = null;
            } else {
              _tmpBackendId = _cursor.getString(2);
            }
            final Long _tmpUserId;
            if (_cursor.isNull(3)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getLong(3);
            }
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(4);
            final Long _tmpUpdatedAt;
            if (_cursor.isNull(5)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getLong(5);
            }
            final String _tmpDescription;
            if (_cursor.isNull(6)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(6);
            }
            final String _tmpMediaType;
            if (_cursor.isNull(7)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(7);
            }
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(8);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(9);
            final String _tmpSelfUrl;
            if (_cursor.isNull(10)) {
              _tmpSelfUrl = null;
            } else {
              _tmpSelfUrl = _cursor.getString(10);
            }
            final String _tmpPreviewUrl;
            if (_cursor.isNull(11)) {
              _tmpPreviewUrl = null;
            } else {
              _tmpPreviewUrl = _cursor.getString(11);
            }
            final String _tmpSmallUrl;
            if (_cursor.isNull(12)) {
              _tmpSmallUrl = null;
            } else {
              _tmpSmallUrl = _cursor.getString(12);
            }
            final String _tmpMiddleUrl;
            if (_cursor.isNull(13)) {
              _tmpMiddleUrl = null;
            } else {
              _tmpMiddleUrl = _cursor.getString(13);
            }
            final String _tmpContentUrl;
            if (_cursor.isNull(14)) {
              _tmpContentUrl = null;
            } else {
              _tmpContentUrl = _cursor.getString(14);
            }
            final long _tmpSize;
            _tmpSize = _cursor.getLong(15);
            final String _tmpChecksum;
            if (_cursor.isNull(16)) {
              _tmpChecksum = null;
            } else {
              _tmpChecksum = _cursor.getString(16);
            }
            final String _tmpFilePath;
            if (_cursor.isNull(17)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(17);
            }
            final Long _tmpFileLocalId;
            if (_cursor.isNull(18)) {
              _tmpFileLocalId = null;
            } else {
              _tmpFileLocalId = _cursor.getLong(18);
            }
            final String _tmpUploadStatus;
            if (_cursor.isNull(19)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(19);
            }
            _item = new TimelineItemDto(_tmpPhotoAutoId,_tmpIsMyOwn,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Paged version of the filtered timeline without the time range.
  @Override
  public PagingSource<Integer, TimelineItemDto> getFilteredTimelineItemsPagingSource() {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            self_url,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            content_url,\n"
            + "            size,\n"
            + "            checksum,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted = 0\n"
            + "            AND\n"
            + "            (is_bucket_enabled_a != 0 OR backend_id IS NOT NULL)\n"
            + "            AND CASE (SELECT is_uploaded FROM photo_filter LIMIT 1)\n"
            + "                WHEN 1 THEN backend_id IS NOT NULL\n"
            + "                WHEN 0 THEN backend_id IS NULL \n"
            + "                ELSE 1\n"
            + "                END\n"
            + "            AND CASE\n"
            + "                WHEN (SELECT photo_filter.media_type FROM photo_filter LIMIT 1) IS NOT NULL\n"
            + "                    THEN media_type = (SELECT photo_filter.media_type FROM photo_filter LIMIT 1)\n"
            + "                ELSE 1\n"
            + "                END\n"
            + "            AND \n"
            + "            is_my_own_photo = 1\n"
            + "        ORDER BY created_orig_at DESC \n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watching photo_filter means a filter change invalidates this source and the pager reloads
    // with the new filter.
    return new LimitOffsetPagingSource<TimelineItemDto>(_statement, __db, "photo_master", "photo_attr", "photo_filter") {
      // Same row mapping as the other timeline paging sources.
      @Override
      public List<TimelineItemDto> convertRows(final Cursor _cursor) {
        final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final TimelineItemDto _item;
          final long _tmpPhotoAutoId;
          _tmpPhotoAutoId = _cursor.getLong(0);
          final boolean _tmpIsMyOwn;
          final int _tmp;
          _tmp = _cursor.getInt(1);
          _tmpIsMyOwn = _tmp != 0;
          final String _tmpBackendId;
          if (_cursor.isNull(2)) {
            _tmpBackendId = null;
          } else {
            _tmpBackendId = _cursor.getString(2);
          }
          final Long _tmpUserId;
          if (_cursor.isNull(3)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _cursor.getLong(3);
          }
          final long _tmpCreatedOrigAt;
          _tmpCreatedOrigAt = _cursor.getLong(4);
          final Long _tmpUpdatedAt;
          if (_cursor.isNull(5)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _cursor.getLong(5);
          }
          final String _tmpDescription;
          if (_cursor.isNull(6)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(6);
          }
          final String _tmpMediaType;
          if (_cursor.isNull(7)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = _cursor.getString(7);
          }
          final int _tmpWidth;
          _tmpWidth = _cursor.getInt(8);
          final int _tmpHeight;
          _tmpHeight = _cursor.getInt(9);
          final String _tmpSelfUrl;
          if (_cursor.isNull(10)) {
            _tmpSelfUrl = null;
          } else {
            _tmpSelfUrl = _cursor.getString(10);
          }
          final String _tmpPreviewUrl;
          if (_cursor.isNull(11)) {
            _tmpPreviewUrl = null;
          } else {
            _tmpPreviewUrl = _cursor.getString(11);
          }
          final String _tmpSmallUrl;
          if (_cursor.isNull(12)) {
            _tmpSmallUrl = null;
          } else {
            _tmpSmallUrl = _cursor.getString(12);
          }
          final String _tmpMiddleUrl;
          if (_cursor.isNull(13)) {
            _tmpMiddleUrl = null;
          } else {
            _tmpMiddleUrl = _cursor.getString(13);
          }
          final String _tmpContentUrl;
          if (_cursor.isNull(14)) {
            _tmpContentUrl = null;
          } else {
            _tmpContentUrl = _cursor.getString(14);
          }
          final long _tmpSize;
          _tmpSize = _cursor.getLong(15);
          final String _tmpChecksum;
          if (_cursor.isNull(16)) {
            _tmpChecksum = null;
          } else {
            _tmpChecksum = _cursor.getString(16);
          }
          final String _tmpFilePath;
          if (_cursor.isNull(17)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _cursor.getString(17);
          }
          final Long _tmpFileLocalId;
          if (_cursor.isNull(18)) {
            _tmpFileLocalId = null;
          } else {
            _tmpFileLocalId = _cursor.getLong(18);
          }
          final String _tmpUploadStatus;
          if (_cursor.isNull(19)) {
            _tmpUploadStatus = null;
          } else {
            _tmpUploadStatus = _cursor.getString(19);
          }
          _item = new TimelineItemDto(_tmpPhotoAutoId,_tmpIsMyOwn,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  // Emits a list holding the newest uploaded timeline photo, or an empty list when there is none.
  // It does not test is_my_own_photo or the bucket flag.
  @Override
  public Observable<List<TimelineItemDto>> getLastBackendTimelineItemAsync() {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            self_url,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            content_url,\n"
            + "            size,\n"
            + "            checksum,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            backend_id IS NOT NULL\n"
            + "            AND\n"
            + "            is_deleted = 0\n"
            + "        ORDER BY created_orig_at DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    // LIMIT 1 in the SQL caps the list at one element. No parameters are bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Reruns on changes to photo_master or photo_attr, so a newer upload replaces the emitted
    // item.
    return RxRoom.createObservable(__db, new String[]{"photo_master", "photo_attr"}, new Callable<List<TimelineItemDto>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      // Uses the same loop as the list queries, so zero rows give an empty list rather than null.
      @Override
      public List<TimelineItemDto> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimelineItemDto _item;
            final long _tmpPhotoAutoId;
            _tmpPhotoAutoId = _cursor.getLong(0);
            final boolean _tmpIsMyOwn;
            final int _tmp;
            _tmp = _cursor.getInt(1);
            _tmpIsMyOwn = _tmp != 0;
            final String _tmpBackendId;
            if (_cursor.isNull(2)) {
              _tmpBackendId = null;
            } else {
              _tmpBackendId = _cursor.getString(2);
            }
            final Long _tmpUserId;
            if (_cursor.isNull(3)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getLong(3);
            }
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(4);
            final Long _tmpUpdatedAt;
            if (_cursor.isNull(5)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getLong(5);
            }
            final String _tmpDescription;
            if (_cursor.isNull(6)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(6);
            }
            final String _tmpMediaType;
            if (_cursor.isNull(7)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(7);
            }
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(8);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(9);
            final String _tmpSelfUrl;
            if (_cursor.isNull(10)) {
              _tmpSelfUrl = null;
            } else {
              _tmpSelfUrl = _cursor.getString(10);
            }
            final String _tmpPreviewUrl;
            if (_cursor.isNull(11)) {
              _tmpPreviewUrl = null;
            } else {
              _tmpPreviewUrl = _cursor.getString(11);
            }
            final String _tmpSmallUrl;
            if (_cursor.isNull(12)) {
              _tmpSmallUrl = null;
            } else {
              _tmpSmallUrl = _cursor.getString(12);
            }
            final String _tmpMiddleUrl;
            if (_cursor.isNull(13)) {
              _tmpMiddleUrl = null;
            } else {
              _tmpMiddleUrl = _cursor.getString(13);
            }
            final String _tmpContentUrl;
            if (_cursor.isNull(14)) {
              _tmpContentUrl = null;
            } else {
              _tmpContentUrl = _cursor.getString(14);
            }
            final long _tmpSize;
            _tmpSize = _cursor.getLong(15);
            final String _tmpChecksum;
            if (_cursor.isNull(16)) {
              _tmpChecksum = null;
            } else {
              _tmpChecksum = _cursor.getString(16);
            }
            final String _tmpFilePath;
            if (_cursor.isNull(17)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(17);
            }
            final Long _tmpFileLocalId;
            if (_cursor.isNull(18)) {
              _tmpFileLocalId = null;
            } else {
              _tmpFileLocalId = _cursor.getLong(18);
            }
            final String _tmpUploadStatus;
            if (_cursor.isNull(19)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(19);
            }
            _item = new TimelineItemDto(_tmpPhotoAutoId,_tmpIsMyOwn,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Returns the first local_file row with the given local_id, or null. With duplicate local ids,
  // which row comes back is not specified.
  @Override
  public LocalFileEntity getLocalFileByLocalId(final long localId) {
    final String _sql = "SELECT * FROM local_file WHERE local_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Indexes are looked up by name because SELECT * does not fix column order.
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_autoid");
      final int _cursorIndexOfAttrId = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_f");
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id_f");
      final int _cursorIndexOfTakenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "taken_at");
      final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "added_at");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
      final int _cursorIndexOfIsBucketEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_f");
      final LocalFileEntity _result;
      // An empty result gives null rather than throwing.
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final long _tmpLocalId;
        _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpBucketId;
        if (_cursor.isNull(_cursorIndexOfBucketId)) {
          _tmpBucketId = null;
        } else {
          _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
        }
        final long _tmpTakenAt;
        _tmpTakenAt = _cursor.getLong(_cursorIndexOfTakenAt);
        final long _tmpAddedAt;
        _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
        final long _tmpModifiedAt;
        _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
        final boolean _tmpIsBucketEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabled);
        _tmpIsBucketEnabled = _tmp != 0;
        _result = new LocalFileEntity(_tmpAutoId,_tmpAttrId,_tmpLocalId,_tmpPath,_tmpBucketId,_tmpTakenAt,_tmpAddedAt,_tmpModifiedAt,_tmpIsBucketEnabled);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts the files that belong to one attribute; 0 when there are none.
  @Override
  public int getLocalFileCountByAttrId(final long attrId) {
    final String _sql = "SELECT COUNT(*) FROM local_file WHERE attr_id_f = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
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

  // Returns a file together with its attribute's checksum, or null. The INNER JOIN drops files
  // whose attribute row is missing, so such files return null here even though
  // getLocalFileByLocalId finds them.
  @Override
  public LocalFileWithChecksumDto getLocalFileWithChecksumByLocalId(final long localId) {
    final String _sql = "SELECT local_file.*, photo_attr.checksum\n"
            + "        FROM local_file INNER JOIN photo_attr ON local_file.attr_id_f = photo_attr.attr_autoid\n"
            + "        WHERE local_id = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_autoid");
      final int _cursorIndexOfAttrId = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_f");
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id_f");
      final int _cursorIndexOfTakenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "taken_at");
      final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "added_at");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
      final int _cursorIndexOfIsBucketEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_f");
      // checksum comes from photo_attr. The other nine columns come from local_file.*.
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final LocalFileWithChecksumDto _result;
      if (_cursor.moveToFirst()) {
        final String _tmpChecksum;
        if (_cursor.isNull(_cursorIndexOfChecksum)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        }
        final LocalFileEntity _tmpLocalFile;
        // The file entity is built unless all nine of its columns are NULL, in which case the DTO
        // carries a null file but still holds the checksum.
        if (!(_cursor.isNull(_cursorIndexOfAutoId) && _cursor.isNull(_cursorIndexOfAttrId) && _cursor.isNull(_cursorIndexOfLocalId) && _cursor.isNull(_cursorIndexOfPath) && _cursor.isNull(_cursorIndexOfBucketId) && _cursor.isNull(_cursorIndexOfTakenAt) && _cursor.isNull(_cursorIndexOfAddedAt) && _cursor.isNull(_cursorIndexOfModifiedAt) && _cursor.isNull(_cursorIndexOfIsBucketEnabled))) {
          final long _tmpAutoId;
          _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
          final long _tmpAttrId;
          _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
          final long _tmpLocalId;
          _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
          final String _tmpPath;
          if (_cursor.isNull(_cursorIndexOfPath)) {
            _tmpPath = null;
          } else {
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
          }
          final String _tmpBucketId;
          if (_cursor.isNull(_cursorIndexOfBucketId)) {
            _tmpBucketId = null;
          } else {
            _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
          }
          final long _tmpTakenAt;
          _tmpTakenAt = _cursor.getLong(_cursorIndexOfTakenAt);
          final long _tmpAddedAt;
          _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
          final long _tmpModifiedAt;
          _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
          final boolean _tmpIsBucketEnabled;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabled);
          _tmpIsBucketEnabled = _tmp != 0;
          _tmpLocalFile = new LocalFileEntity(_tmpAutoId,_tmpAttrId,_tmpLocalId,_tmpPath,_tmpBucketId,_tmpTakenAt,_tmpAddedAt,_tmpModifiedAt,_tmpIsBucketEnabled);
        } else {
          _tmpLocalFile = null;
        }
        // The wrapper always gets the checksum, which may be null when the attribute has none.
        _result = new LocalFileWithChecksumDto(_tmpLocalFile,_tmpChecksum);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first photo without a backend id that uses attrId, or null. Uploaded photos on the
  // same attribute are skipped.
  @Override
  public PhotoMasterEntity getLocalOnlyPhotoByAttrId(final long attrId) {
    final String _sql = "SELECT * FROM photo_master\n"
            + "        WHERE\n"
            + "            backend_id IS NULL\n"
            + "        AND\n"
            + "            attr_id_p = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrId = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfSelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "self_url");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfThumbSmallUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfThumbMiddleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "content_url");
      final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own_photo");
      final PhotoMasterEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final String _tmpBackendId;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
        }
        final Long _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final Long _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        final Long _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        final Long _tmpDeletedAt;
        if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null;
        } else {
          _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        }
        final long _tmpCreatedOrigAt;
        _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpSelfUrl;
        if (_cursor.isNull(_cursorIndexOfSelfUrl)) {
          _tmpSelfUrl = null;
        } else {
          _tmpSelfUrl = _cursor.getString(_cursorIndexOfSelfUrl);
        }
        final String _tmpPreviewUrl;
        if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
          _tmpPreviewUrl = null;
        } else {
          _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        }
        final String _tmpThumbSmallUrl;
        if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
          _tmpThumbSmallUrl = null;
        } else {
          _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
        }
        final String _tmpThumbMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
          _tmpThumbMiddleUrl = null;
        } else {
          _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
        }
        final String _tmpContentUrl;
        if (_cursor.isNull(_cursorIndexOfContentUrl)) {
          _tmpContentUrl = null;
        } else {
          _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
        }
        final Long _tmpClientCreatedAt;
        if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
          _tmpClientCreatedAt = null;
        } else {
          _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
        }
        final Long _tmpClientModifiedAt;
        if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
          _tmpClientModifiedAt = null;
        } else {
          _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
        }
        final boolean _tmpBackendIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBackendIsExist);
        _tmpBackendIsExist = _tmp != 0;
        final boolean _tmpBackendTrashIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashIsExist);
        _tmpBackendTrashIsExist = _tmp_1 != 0;
        final String _tmpUploadStatus;
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_2 != 0;
        final boolean _tmpIsMyOwn;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyOwn);
        _tmpIsMyOwn = _tmp_3 != 0;
        _result = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwn);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts the photos on one attribute with is_deleted 0. Trashed and gone photos are not counted.
  @Override
  public int getNonDeletedPhotoCountByAttrId(final long attrId) {
    final String _sql = "SELECT COUNT(*) FROM photo_master\n"
            + "        WHERE is_deleted = 0\n"
            + "        AND attr_id_p = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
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

  // Looks up an attribute by its key, giving null when absent.
  @Override
  public PhotoAttrEntity getPhotoAttrByAutoId(final long autoId) {
    final String _sql = "SELECT * FROM photo_attr WHERE attr_autoid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, autoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column indexes are resolved by name, as SELECT * leaves their order to the table.
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfFileLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_local_id");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfIsBucketEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      final PhotoAttrEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpFileId;
        _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final Long _tmpFileLocalId;
        if (_cursor.isNull(_cursorIndexOfFileLocalId)) {
          _tmpFileLocalId = null;
        } else {
          _tmpFileLocalId = _cursor.getLong(_cursorIndexOfFileLocalId);
        }
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        final String _tmpChecksum;
        if (_cursor.isNull(_cursorIndexOfChecksum)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        }
        final boolean _tmpIsBucketEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabled);
        _tmpIsBucketEnabled = _tmp != 0;
        // Arguments follow the attribute's insert binding order.
        _result = new PhotoAttrEntity(_tmpAutoId,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first attribute with this checksum, or null. A null argument binds NULL and
  // matches nothing.
  @Override
  public PhotoAttrEntity getPhotoAttrByChecksum(final String checksum) {
    final String _sql = "SELECT * FROM photo_attr WHERE checksum = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (checksum == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, checksum);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfFileLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_local_id");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfIsBucketEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      final PhotoAttrEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpFileId;
        _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final Long _tmpFileLocalId;
        if (_cursor.isNull(_cursorIndexOfFileLocalId)) {
          _tmpFileLocalId = null;
        } else {
          _tmpFileLocalId = _cursor.getLong(_cursorIndexOfFileLocalId);
        }
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        final String _tmpChecksum;
        if (_cursor.isNull(_cursorIndexOfChecksum)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        }
        final boolean _tmpIsBucketEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabled);
        _tmpIsBucketEnabled = _tmp != 0;
        _result = new PhotoAttrEntity(_tmpAutoId,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one photo by its key, giving null when no row has it.
  @Override
  public PhotoMasterEntity getPhotoByAutoId(final long autoId) {
    final String _sql = "SELECT * FROM photo_master WHERE photo_autoid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, autoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrId = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfSelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "self_url");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfThumbSmallUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfThumbMiddleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "content_url");
      final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own_photo");
      final PhotoMasterEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final String _tmpBackendId;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
        }
        final Long _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final Long _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        final Long _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        final Long _tmpDeletedAt;
        if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null;
        } else {
          _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        }
        final long _tmpCreatedOrigAt;
        _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpSelfUrl;
        if (_cursor.isNull(_cursorIndexOfSelfUrl)) {
          _tmpSelfUrl = null;
        } else {
          _tmpSelfUrl = _cursor.getString(_cursorIndexOfSelfUrl);
        }
        final String _tmpPreviewUrl;
        if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
          _tmpPreviewUrl = null;
        } else {
          _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        }
        final String _tmpThumbSmallUrl;
        if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
          _tmpThumbSmallUrl = null;
        } else {
          _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
        }
        final String _tmpThumbMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
          _tmpThumbMiddleUrl = null;
        } else {
          _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
        }
        final String _tmpContentUrl;
        if (_cursor.isNull(_cursorIndexOfContentUrl)) {
          _tmpContentUrl = null;
        } else {
          _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
        }
        final Long _tmpClientCreatedAt;
        if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
          _tmpClientCreatedAt = null;
        } else {
          _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
        }
        final Long _tmpClientModifiedAt;
        if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
          _tmpClientModifiedAt = null;
        } else {
          _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
        }
        final boolean _tmpBackendIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBackendIsExist);
        _tmpBackendIsExist = _tmp != 0;
        final boolean _tmpBackendTrashIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashIsExist);
        _tmpBackendTrashIsExist = _tmp_1 != 0;
        final String _tmpUploadStatus;
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_2 != 0;
        final boolean _tmpIsMyOwn;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyOwn);
        _tmpIsMyOwn = _tmp_3 != 0;
        _result = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwn);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the photo with this backend id, or null. A null argument cannot find local-only
  // photos, because backend_id = NULL is never true.
  @Override
  public PhotoMasterEntity getPhotoByBackendId(final String backendId) {
    final String _sql = "SELECT * FROM photo_master WHERE backend_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (backendId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, backendId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrId = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfSelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "self_url");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfThumbSmallUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfThumbMiddleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "content_url");
      final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own_photo");
      final PhotoMasterEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final String _tmpBackendId;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
        }
        final Long _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final Long _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        final Long _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        final Long _tmpDeletedAt;
        if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null;
        } else {
          _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
        }
        final long _tmpCreatedOrigAt;
        _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpSelfUrl;
        if (_cursor.isNull(_cursorIndexOfSelfUrl)) {
          _tmpSelfUrl = null;
        } else {
          _tmpSelfUrl = _cursor.getString(_cursorIndexOfSelfUrl);
        }
        final String _tmpPreviewUrl;
        if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
          _tmpPreviewUrl = null;
        } else {
          _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        }
        final String _tmpThumbSmallUrl;
        if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
          _tmpThumbSmallUrl = null;
        } else {
          _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
        }
        final String _tmpThumbMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
          _tmpThumbMiddleUrl = null;
        } else {
          _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
        }
        final String _tmpContentUrl;
        if (_cursor.isNull(_cursorIndexOfContentUrl)) {
          _tmpContentUrl = null;
        } else {
          _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
        }
        final Long _tmpClientCreatedAt;
        if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
          _tmpClientCreatedAt = null;
        } else {
          _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
        }
        final Long _tmpClientModifiedAt;
        if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
          _tmpClientModifiedAt = null;
        } else {
          _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
        }
        final boolean _tmpBackendIsExist;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBackendIsExist);
        _tmpBackendIsExist = _tmp != 0;
        final boolean _tmpBackendTrashIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashIsExist);
        _tmpBackendTrashIsExist = _tmp_1 != 0;
        final String _tmpUploadStatus;
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        final boolean _tmpIsDeleted;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp_2 != 0;
        final boolean _tmpIsMyOwn;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyOwn);
        _tmpIsMyOwn = _tmp_3 != 0;
        _result = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwn);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts every photo on an attribute, whether in the timeline, the trash or gone.
  @Override
  public int getPhotoCountByAttrId(final long attrId) {
    final String _sql = "SELECT COUNT(*) FROM photo_master WHERE attr_id_p = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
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

  // Returns the photo with this backend id together with its attribute's checksum, or null. The
  // plain JOIN is inner, so a photo whose attribute row is missing returns null here.
  @Override
  public PhotoMasterWithChecksumDto getPhotoWithChecksumByBackendId(final String backendId) {
    final String _sql = "SELECT photo_master.*, photo_attr.checksum\n"
            + "        FROM photo_master JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE backend_id = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (backendId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, backendId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrId = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
      final int _cursorIndexOfCreatedOrigAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfSelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "self_url");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfThumbSmallUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfThumbMiddleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "content_url");
      final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own_photo");
      // The checksum column comes from photo_attr and the rest from photo_master.*.
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final PhotoMasterWithChecksumDto _result;
      if (_cursor.moveToFirst()) {
        final String _tmpChecksum;
        if (_cursor.isNull(_cursorIndexOfChecksum)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        }
        final PhotoMasterEntity _tmpPhotoMaster;
        // The photo entity is built unless all 21 of its columns are NULL, in which case the
        // wrapper holds a null photo and only the checksum.
        if (!(_cursor.isNull(_cursorIndexOfAutoId) && _cursor.isNull(_cursorIndexOfAttrId) && _cursor.isNull(_cursorIndexOfBackendId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDeletedAt) && _cursor.isNull(_cursorIndexOfCreatedOrigAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfSelfUrl) && _cursor.isNull(_cursorIndexOfPreviewUrl) && _cursor.isNull(_cursorIndexOfThumbSmallUrl) && _cursor.isNull(_cursorIndexOfThumbMiddleUrl) && _cursor.isNull(_cursorIndexOfContentUrl) && _cursor.isNull(_cursorIndexOfClientCreatedAt) && _cursor.isNull(_cursorIndexOfClientModifiedAt) && _cursor.isNull(_cursorIndexOfBackendIsExist) && _cursor.isNull(_cursorIndexOfBackendTrashIsExist) && _cursor.isNull(_cursorIndexOfUploadStatus) && _cursor.isNull(_cursorIndexOfIsDeleted) && _cursor.isNull(_cursorIndexOfIsMyOwn))) {
          final long _tmpAutoId;
          _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
          final long _tmpAttrId;
          _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
          final String _tmpBackendId;
          if (_cursor.isNull(_cursorIndexOfBackendId)) {
            _tmpBackendId = null;
          } else {
            _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
          }
          final Long _tmpUserId;
          if (_cursor.isNull(_cursorIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
          }
          final Long _tmpCreatedAt;
          if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
          }
          final Long _tmpUpdatedAt;
          if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
          }
          final Long _tmpDeletedAt;
          if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
            _tmpDeletedAt = null;
          } else {
            _tmpDeletedAt = _cursor.getLong(_cursorIndexOfDeletedAt);
          }
          final long _tmpCreatedOrigAt;
          _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          final String _tmpSelfUrl;
          if (_cursor.isNull(_cursorIndexOfSelfUrl)) {
            _tmpSelfUrl = null;
          } else {
            _tmpSelfUrl = _cursor.getString(_cursorIndexOfSelfUrl);
          }
          final String _tmpPreviewUrl;
          if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
            _tmpPreviewUrl = null;
          } else {
            _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
          }
          final String _tmpThumbSmallUrl;
          if (_cursor.isNull(_cursorIndexOfThumbSmallUrl)) {
            _tmpThumbSmallUrl = null;
          } else {
            _tmpThumbSmallUrl = _cursor.getString(_cursorIndexOfThumbSmallUrl);
          }
          final String _tmpThumbMiddleUrl;
          if (_cursor.isNull(_cursorIndexOfThumbMiddleUrl)) {
            _tmpThumbMiddleUrl = null;
          } else {
            _tmpThumbMiddleUrl = _cursor.getString(_cursorIndexOfThumbMiddleUrl);
          }
          final String _tmpContentUrl;
          if (_cursor.isNull(_cursorIndexOfContentUrl)) {
            _tmpContentUrl = null;
          } else {
            _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
          }
          final Long _tmpClientCreatedAt;
          if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
            _tmpClientCreatedAt = null;
          } else {
            _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
          }
          final Long _tmpClientModifiedAt;
          if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
            _tmpClientModifiedAt = null;
          } else {
            _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
          }
          final boolean _tmpBackendIsExist;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfBackendIsExist);
          _tmpBackendIsExist = _tmp != 0;
          final boolean _tmpBackendTrashIsExist;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfBackendTrashIsExist);
          _tmpBackendTrashIsExist = _tmp_1 != 0;
          final String _tmpUploadStatus;
          if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
            _tmpUploadStatus = null;
          } else {
            _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
          }
          final boolean _tmpIsDeleted;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsDeleted);
          _tmpIsDeleted = _tmp_2 != 0;
          final boolean _tmpIsMyOwn;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyOwn);
          _tmpIsMyOwn = _tmp_3 != 0;
          _tmpPhotoMaster = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwn);
        } else {
          _tmpPhotoMaster = null;
        }
        // The checksum is passed even when it is null.
        _result = new PhotoMasterWithChecksumDto(_tmpPhotoMaster,_tmpChecksum);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a Maybe that runs the lookup on each subscription. It succeeds with the item, or
  // completes empty when no row has this autoId. It does not watch tables, and is_deleted is not
  // tested.
  @Override
  public Maybe<TimelineItemDto> getTimelineItemByAutoId(final long photoAutoId) {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            self_url,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            content_url,\n"
            + "            size,\n"
            + "            checksum,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            photo_autoid = ?\n"
            + "    ";
    // One parameter, the photo key.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, photoAutoId);
    // The query is deferred until subscription, not run when this method returns.
    final Callable<TimelineItemDto> _callable = new Callable<TimelineItemDto>() {
      // Releases the pooled query when the callable is collected, because every subscription
      // reuses it.
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public TimelineItemDto call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final TimelineItemDto _result;
          // Only the first row is mapped. No row gives null, which Maybe.fromCallable turns into
          // an empty completion.
          if (_cursor.moveToFirst()) {
            final long _tmpPhotoAutoId;
            _tmpPhotoAutoId = _cursor.getLong(0);
            final boolean _tmpIsMyOwn;
            final int _tmp;
            _tmp = _cursor.getInt(1);
            _tmpIsMyOwn = _tmp != 0;
            final String _tmpBackendId;
            if (_cursor.isNull(2)) {
              _tmpBackendId = null;
            } else {
              _tmpBackendId = _cursor.getString(2);
            }
            final Long _tmpUserId;
            if (_cursor.isNull(3)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getLong(3);
            }
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(4);
            final Long _tmpUpdatedAt;
            if (_cursor.isNull(5)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getLong(5);
            }
            final String _tmpDescription;
            if (_cursor.isNull(6)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(6);
            }
            final String _tmpMediaType;
            if (_cursor.isNull(7)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(7);
            }
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(8);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(9);
            final String _tmpSelfUrl;
            if (_cursor.isNull(10)) {
              _tmpSelfUrl = null;
            } else {
              _tmpSelfUrl = _cursor.getString(10);
            }
            final String _tmpPreviewUrl;
            if (_cursor.isNull(11)) {
              _tmpPreviewUrl = null;
            } else {
              _tmpPreviewUrl = _cursor.getString(11);
            }
            final String _tmpSmallUrl;
            if (_cursor.isNull(12)) {
              _tmpSmallUrl = null;
            } else {
              _tmpSmallUrl = _cursor.getString(12);
            }
            final String _tmpMiddleUrl;
            if (_cursor.isNull(13)) {
              _tmpMiddleUrl = null;
            } else {
              _tmpMiddleUrl = _cursor.getString(13);
            }
            final String _tmpContentUrl;
            if (_cursor.isNull(14)) {
              _tmpContentUrl = null;
            } else {
              _tmpContentUrl = _cursor.getString(14);
            }
            final long _tmpSize;
            _tmpSize = _cursor.getLong(15);
            final String _tmpChecksum;
            if (_cursor.isNull(16)) {
              _tmpChecksum = null;
            } else {
              _tmpChecksum = _cursor.getString(16);
            }
            final String _tmpFilePath;
            if (_cursor.isNull(17)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(17);
            }
            final Long _tmpFileLocalId;
            if (_cursor.isNull(18)) {
              _tmpFileLocalId = null;
            } else {
              _tmpFileLocalId = _cursor.getLong(18);
            }
            final String _tmpUploadStatus;
            if (_cursor.isNull(19)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(19);
            }
            _result = new TimelineItemDto(_tmpPhotoAutoId,_tmpIsMyOwn,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    };
    // Each subscriber triggers its own query through this callable.
    return Maybe.fromCallable(_callable);
  }

  // Returns the timeline view of the photo with this backend id, or null, read on the calling
  // thread. It does not test is_deleted, so trashed and gone photos are returned too.
  @Override
  public TimelineItemDto getTimelineItemByBackendId(final String photoBackendId) {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            self_url,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            content_url,\n"
            + "            size,\n"
            + "            checksum,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            backend_id = ?\n"
            + "    ";
    // One parameter; a null id binds NULL and finds nothing.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (photoBackendId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, photoBackendId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final TimelineItemDto _result;
      // Only the first row is mapped, using the shared column positions.
      if (_cursor.moveToFirst()) {
        final long _tmpPhotoAutoId;
        _tmpPhotoAutoId = _cursor.getLong(0);
        final boolean _tmpIsMyOwn;
        final int _tmp;
        _tmp = _cursor.getInt(1);
        _tmpIsMyOwn = _tmp != 0;
        final String _tmpBackendId;
        if (_cursor.isNull(2)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(2);
        }
        final Long _tmpUserId;
        if (_cursor.isNull(3)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(3);
        }
        final long _tmpCreatedOrigAt;
        _tmpCreatedOrigAt = _cursor.getLong(4);
        final Long _tmpUpdatedAt;
        if (_cursor.isNull(5)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getLong(5);
        }
        final String _tmpDescription;
        if (_cursor.isNull(6)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(6);
        }
        final String _tmpMediaType;
        if (_cursor.isNull(7)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(7);
        }
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(8);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(9);
        final String _tmpSelfUrl;
        if (_cursor.isNull(10)) {
          _tmpSelfUrl = null;
        } else {
          _tmpSelfUrl = _cursor.getString(10);
        }
        final String _tmpPreviewUrl;
        if (_cursor.isNull(11)) {
          _tmpPreviewUrl = null;
        } else {
          _tmpPreviewUrl = _cursor.getString(11);
        }
        final String _tmpSmallUrl;
        if (_cursor.isNull(12)) {
          _tmpSmallUrl = null;
        } else {
          _tmpSmallUrl = _cursor.getString(12);
        }
        final String _tmpMiddleUrl;
        if (_cursor.isNull(13)) {
          _tmpMiddleUrl = null;
        } else {
          _tmpMiddleUrl = _cursor.getString(13);
        }
        final String _tmpContentUrl;
        if (_cursor.isNull(14)) {
          _tmpContentUrl = null;
        } else {
          _tmpContentUrl = _cursor.getString(14);
        }
        final long _tmpSize;
        _tmpSize = _cursor.getLong(15);
        final String _tmpChecksum;
        if (_cursor.isNull(16)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(16);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(17)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(17);
        }
        final Long _tmpFileLocalId;
        if (_cursor.isNull(18)) {
          _tmpFileLocalId = null;
        } else {
          _tmpFileLocalId = _cursor.getLong(18);
        }
        final String _tmpUploadStatus;
        if (_cursor.isNull(19)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(19);
        }
        _result = new TimelineItemDto(_tmpPhotoAutoId,_tmpIsMyOwn,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns timeline items for the listed backend ids, in no set order and regardless of
  // is_deleted. Ids not found are skipped, nulls match nothing, and an empty list gives an empty
  // result.
  @Override
  public List<TimelineItemDto> getTimelineItemsByBackendIds(final List<String> backendIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            self_url,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            content_url,\n"
            + "            size,\n"
            + "            checksum,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            backend_id IN (");
    final int _inputSize = backendIds.size();
    // one placeholder per backend id
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    // One bind slot per id, since the SQL has no other parameters.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binding starts at index 1 and follows the list order, matching the placeholders one to one.
    for (String _item : backendIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Runs synchronously and releases the pooled query in finally.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // _item_1 keeps this name apart from _item, the loop variable used for binding above.
        final TimelineItemDto _item_1;
        final long _tmpPhotoAutoId;
        _tmpPhotoAutoId = _cursor.getLong(0);
        final boolean _tmpIsMyOwn;
        final int _tmp;
        _tmp = _cursor.getInt(1);
        _tmpIsMyOwn = _tmp != 0;
        final String _tmpBackendId;
        if (_cursor.isNull(2)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(2);
        }
        final Long _tmpUserId;
        if (_cursor.isNull(3)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(3);
        }
        final long _tmpCreatedOrigAt;
        _tmpCreatedOrigAt = _cursor.getLong(4);
        final Long _tmpUpdatedAt;
        if (_cursor.isNull(5)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getLong(5);
        }
        final String _tmpDescription;
        if (_cursor.isNull(6)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(6);
        }
        final String _tmpMediaType;
        if (_cursor.isNull(7)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(7);
        }
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(8);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(9);
        final String _tmpSelfUrl;
        if (_cursor.isNull(10)) {
          _tmpSelfUrl = null;
        } else {
          _tmpSelfUrl = _cursor.getString(10);
        }
        final String _tmpPreviewUrl;
        if (_cursor.isNull(11)) {
          _tmpPreviewUrl = null;
        } else {
          _tmpPreviewUrl = _cursor.getString(11);
        }
        final String _tmpSmallUrl;
        if (_cursor.isNull(12)) {
          _tmpSmallUrl = null;
        } else {
          _tmpSmallUrl = _cursor.getString(12);
        }
        final String _tmpMiddleUrl;
        if (_cursor.isNull(13)) {
          _tmpMiddleUrl = null;
        } else {
          _tmpMiddleUrl = _cursor.getString(13);
        }
        final String _tmpContentUrl;
        if (_cursor.isNull(14)) {
          _tmpContentUrl = null;
        } else {
          _tmpContentUrl = _cursor.getString(14);
        }
        final long _tmpSize;
        _tmpSize = _cursor.getLong(15);
        final String _tmpChecksum;
        if (_cursor.isNull(16)) {
          _tmpChecksum = null;
        } else {
          _tmpChecksum = _cursor.getString(16);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(17)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(17);
        }
        final Long _tmpFileLocalId;
        if (_cursor.isNull(18)) {
          _tmpFileLocalId = null;
        } else {
          _tmpFileLocalId = _cursor.getLong(18);
        }
        final String _tmpUploadStatus;
        if (_cursor.isNull(19)) {
          _tmpUploadStatus = null;
        } else {
          _tmpUploadStatus = _cursor.getString(19);
        }
        _item_1 = new TimelineItemDto(_tmpPhotoAutoId,_tmpIsMyOwn,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Emits timeline items for the listed backend ids that are still in the timeline, with
  // is_deleted 0, rerunning on table changes. A photo moved to the trash drops out of the next
  // emission.
  @Override
  public Observable<List<TimelineItemDto>> getTimelineItemsObservableByBackendIds(
      final List<String> backendIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            backend_id,\n"
            + "            user_id,\n"
            + "            created_orig_at,\n"
            + "            updated_at,\n"
            + "            description,\n"
            + "            media_type,\n"
            + "            width,\n"
            + "            height,\n"
            + "            self_url,\n"
            + "            preview_url,\n"
            + "            small_url,\n"
            + "            middle_url,\n"
            + "            content_url,\n"
            + "            size,\n"
            + "            checksum,\n"
            + "            file_path,\n"
            + "            file_local_id,\n"
            + "            upload_status\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted = 0\n"
            + "            AND\n"
            + "            backend_id IN (");
    final int _inputSize = backendIds.size();
    // one placeholder per backend id
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    // The number of bind slots equals the list size.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // The bindings are fixed once here and reused for every rerun of the observable.
    for (String _item : backendIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The pooled query is only released in finalize below, so it stays bound across reruns.
    return RxRoom.createObservable(__db, new String[]{"photo_master", "photo_attr"}, new Callable<List<TimelineItemDto>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      // Each rerun maps the current rows into a new list.
      @Override
      public List<TimelineItemDto> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimelineItemDto _item_1;
            final long _tmpPhotoAutoId;
            _tmpPhotoAutoId = _cursor.getLong(0);
            final boolean _tmpIsMyOwn;
            final int _tmp;
            _tmp = _cursor.getInt(1);
            _tmpIsMyOwn = _tmp != 0;
            final String _tmpBackendId;
            if (_cursor.isNull(2)) {
              _tmpBackendId = null;
            } else {
              _tmpBackendId = _cursor.getString(2);
            }
            final Long _tmpUserId;
            if (_cursor.isNull(3)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getLong(3);
            }
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(4);
            final Long _tmpUpdatedAt;
            if (_cursor.isNull(5)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getLong(5);
            }
            final String _tmpDescription;
            if (_cursor.isNull(6)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(6);
            }
            final String _tmpMediaType;
            if (_cursor.isNull(7)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(7);
            }
            final int _tmpWidth;
            _tmpWidth = _cursor.getInt(8);
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(9);
            final String _tmpSelfUrl;
            if (_cursor.isNull(10)) {
              _tmpSelfUrl = null;
            } else {
              _tmpSelfUrl = _cursor.getString(10);
            }
            final String _tmpPreviewUrl;
            if (_cursor.isNull(11)) {
              _tmpPreviewUrl = null;
            } else {
              _tmpPreviewUrl = _cursor.getString(11);
            }
            final String _tmpSmallUrl;
            if (_cursor.isNull(12)) {
              _tmpSmallUrl = null;
            } else {
              _tmpSmallUrl = _cursor.getString(12);
            }
            final String _tmpMiddleUrl;
            if (_cursor.isNull(13)) {
              _tmpMiddleUrl = null;
            } else {
              _tmpMiddleUrl = _cursor.getString(13);
            }
            final String _tmpContentUrl;
            if (_cursor.isNull(14)) {
              _tmpContentUrl = null;
            } else {
              _tmpContentUrl = _cursor.getString(14);
            }
            final long _tmpSize;
            _tmpSize = _cursor.getLong(15);
            final String _tmpChecksum;
            if (_cursor.isNull(16)) {
              _tmpChecksum = null;
            } else {
              _tmpChecksum = _cursor.getString(16);
            }
            final String _tmpFilePath;
            if (_cursor.isNull(17)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(17);
            }
            final Long _tmpFileLocalId;
            if (_cursor.isNull(18)) {
              _tmpFileLocalId = null;
            } else {
              _tmpFileLocalId = _cursor.getLong(18);
            }
            final String _tmpUploadStatus;
            if (_cursor.isNull(19)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(19);
            }
            _item_1 = new TimelineItemDto(_tmpPhotoAutoId,_tmpIsMyOwn,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Emits one section per local-time calendar month of filtered timeline photos. Each section
  // holds a value one above the month's newest created_orig_at, the photo count and the newest
  // photo's year. The stream reruns on changes to photo_master, photo_attr or photo_filter.
  @Override
  public Observable<List<MonthSectionDto>> getTimelineMonthSectionsAsync() {
    // Grouping turns created_orig_at milliseconds into local year-month strings. Example: a month
    // holding 3000 and 9000 gives created_orig_at 9001, photo_count 2 and header_year from 9000.
    // The list does not test is_my_own_photo, so it counts rows whatever that flag is. No ORDER BY
    // is given.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            max(created_orig_at + 1) AS created_orig_at,\n"
            + "            count(*) AS photo_count,\n"
            + "            strftime('%Y', datetime(max(created_orig_at)/1000, 'unixepoch', 'localtime')) AS header_year\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted = 0\n"
            + "            AND\n"
            + "            (is_bucket_enabled_a != 0 OR backend_id IS NOT NULL)\n"
            + "            AND CASE (SELECT is_uploaded FROM photo_filter LIMIT 1)\n"
            + "                WHEN 1 THEN backend_id IS NOT NULL\n"
            + "                WHEN 0 THEN backend_id IS NULL \n"
            + "                ELSE 1\n"
            + "                END\n"
            + "            AND CASE\n"
            + "                WHEN (SELECT photo_filter.media_type FROM photo_filter LIMIT 1) IS NOT NULL\n"
            + "                    THEN media_type = (SELECT photo_filter.media_type FROM photo_filter LIMIT 1)\n"
            + "                ELSE 1\n"
            + "                END \n"
            + "        GROUP BY strftime('%Y-%m', datetime(created_orig_at/1000, 'unixepoch', 'localtime')) \n"
            + "    ";
    // No parameters. The query reads the filter itself through subqueries.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createObservable(__db, new String[]{"photo_master", "photo_attr", "photo_filter"}, new Callable<List<MonthSectionDto>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      // Reads three positional columns per group: the offset timestamp, the count and the year
      // text.
      @Override
      public List<MonthSectionDto> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<MonthSectionDto> _result = new ArrayList<MonthSectionDto>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MonthSectionDto _item;
            final long _tmpCreatedOrigAt;
            // This is max(created_orig_at + 1), one more than the newest timestamp in the month.
            _tmpCreatedOrigAt = _cursor.getLong(0);
            final int _tmpPhotoCount;
            _tmpPhotoCount = _cursor.getInt(1);
            final String _tmpHeaderYear;
            if (_cursor.isNull(2)) {
              _tmpHeaderYear = null;
            } else {
              _tmpHeaderYear = _cursor.getString(2);
            }
            _item = new MonthSectionDto(_tmpCreatedOrigAt,_tmpPhotoCount,_tmpHeaderYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Emits the count of uploaded photos whose is_deleted is exactly 1. Unlike the trash lists, it
  // does not test deleted_at, so gone photos with deleted_at 0 are counted too.
  @Override
  public Observable<Integer> getTrashItemCountAsync() {
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM photo_master \n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            backend_id IS NOT NULL\n"
            + "            AND is_deleted = 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createObservable(__db, new String[]{"photo_master", "photo_attr"}, new Callable<Integer>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      // COUNT(*) gives one row, so the count arrives as the first column of that row.
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Emits one section per local-time month of trashed rows, built the same way as the timeline
  // sections. It counts trashed rows with or without a backend id and ignores the filter and
  // is_my_own_photo.
  @Override
  public Observable<List<MonthSectionDto>> getTrashMonthSectionsAsync() {
    // Trash is is_deleted non-zero with deleted_at above 0. The section timestamp is again the
    // month's newest created_orig_at plus 1.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            max(created_orig_at + 1) AS created_orig_at,\n"
            + "            count(*) AS photo_count,\n"
            + "            strftime('%Y', datetime(max(created_orig_at)/1000, 'unixepoch', 'localtime')) AS header_year\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            is_deleted != 0\n"
            + "            AND\n"
            + "            deleted_at > 0\n"
            + "        GROUP BY strftime('%Y-%m', datetime(created_orig_at/1000, 'unixepoch', 'localtime')) \n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only photo_master and photo_attr are watched, matching the tables in the query.
    return RxRoom.createObservable(__db, new String[]{"photo_master", "photo_attr"}, new Callable<List<MonthSectionDto>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<MonthSectionDto> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<MonthSectionDto> _result = new ArrayList<MonthSectionDto>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MonthSectionDto _item;
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(0);
            final int _tmpPhotoCount;
            _tmpPhotoCount = _cursor.getInt(1);
            final String _tmpHeaderYear;
            if (_cursor.isNull(2)) {
              _tmpHeaderYear = null;
            } else {
              _tmpHeaderYear = _cursor.getString(2);
            }
            _item = new MonthSectionDto(_tmpCreatedOrigAt,_tmpPhotoCount,_tmpHeaderYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  // Inserts a file and returns its row id, or -1 when OR IGNORE skipped it because of a constraint
  // clash.
  @Override
  public long insertLocalFile(final LocalFileEntity localFile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfLocalFileEntity.insertAndReturnId(localFile);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts a photo and returns its row id, or -1 when the insert was ignored. An autoId of 0
  // leaves the key to the database.
  @Override
  public long insertPhoto(final PhotoMasterEntity photo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfPhotoMasterEntity.insertAndReturnId(photo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts an attribute and returns its row id, or -1 when OR IGNORE skipped it.
  @Override
  public long insertPhotoAttr(final PhotoAttrEntity photoAttr) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfPhotoAttrEntity.insertAndReturnId(photoAttr);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Answers whether no uploaded photo uses attrId. Example: attr 5 used only by local-only photos
  // gives 1, so true; any photo on attr 5 with a backend id gives false; attr 5 with no photos at
  // all also gives true.
  @Override
  public boolean isLocalOnlyPhotoByAttrId(final long attrId) {
    final String _sql = "SELECT NOT EXISTS (\n"
            + "        SELECT 1 FROM photo_master\n"
            + "        WHERE\n"
            + "            backend_id IS NOT NULL\n"
            + "        AND\n"
            + "            attr_id_p = ?\n"
            + "        )\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final boolean _result;
      // NOT EXISTS always yields one row, and its 0 or 1 becomes the boolean.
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

  // Runs the bulk permanent delete inside a transaction, so every trashed row moves to the gone
  // state or none does.
  @Override
  public void markAllTrashedPhotosDeletedPermanently() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllTrashedPhotosDeletedPermanently.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllTrashedPhotosDeletedPermanently.release(_stmt);
    }
  }

  // Runs the bulk restore inside a transaction, returning every trashed row to the timeline.
  @Override
  public void markAllTrashedPhotosRestored() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllTrashedPhotosRestored.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllTrashedPhotosRestored.release(_stmt);
    }
  }

  // Last pass of the timeline sweep. It must follow markBackendTimelinePhotosNotExist and the
  // exist-by-ids pass, or it marks uploaded photos deleted that the backend still has.
  @Override
  public void markBackendTimelineNonExistingPhotosDeleted() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkBackendTimelineNonExistingPhotosDeleted.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkBackendTimelineNonExistingPhotosDeleted.release(_stmt);
    }
  }

  // Runs the inherited markBackendTimelinePhotosExistByAutoIds in one transaction. If it throws,
  // everything it wrote rolls back.
  @Override
  public void markBackendTimelinePhotosExistByAutoIds(final List<Long> autoIds) {
    __db.beginTransaction();
    try {
      super.markBackendTimelinePhotosExistByAutoIds(autoIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // First pass of the timeline sweep. If nothing follows it, backend_is_exist stays 0 on every
  // uploaded timeline row.
  @Override
  public void markBackendTimelinePhotosNotExist() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkBackendTimelinePhotosNotExist.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkBackendTimelinePhotosNotExist.release(_stmt);
    }
  }

  // Last pass of the trash sweep. It must follow markBackendTrashPhotosNotExist and the trash
  // exist-by-ids pass to spare photos still in the backend trash.
  @Override
  public void markBackendTrashNonExistingPhotosDeleted() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkBackendTrashNonExistingPhotosDeleted.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkBackendTrashNonExistingPhotosDeleted.release(_stmt);
    }
  }

  // Runs the inherited markBackendTrashPhotosExistByAutoIds in one transaction, rolling back if it
  // throws.
  @Override
  public void markBackendTrashPhotosExistByAutoIds(final List<Long> autoIds) {
    __db.beginTransaction();
    try {
      super.markBackendTrashPhotosExistByAutoIds(autoIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // First pass of the trash sweep, clearing the trash flag on every uploaded trashed row.
  @Override
  public void markBackendTrashPhotosNotExist() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkBackendTrashPhotosNotExist.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkBackendTrashPhotosNotExist.release(_stmt);
    }
  }

  // Wraps the inherited markPhotosDeletedByAutoId in a transaction, so a failure leaves no partial
  // update.
  @Override
  public void markPhotosDeletedByAutoId(final List<Long> autoIds) {
    __db.beginTransaction();
    try {
      super.markPhotosDeletedByAutoId(autoIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Wraps the inherited markPhotosDeletedPermanentlyByBackendId in a transaction.
  @Override
  public void markPhotosDeletedPermanentlyByBackendId(final List<String> backendIds) {
    __db.beginTransaction();
    try {
      super.markPhotosDeletedPermanentlyByBackendId(backendIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Wraps the inherited markPhotosRestoredByBackendId in a transaction.
  @Override
  public void markPhotosRestoredByBackendId(final List<String> backendIds) {
    __db.beginTransaction();
    try {
      super.markPhotosRestoredByBackendId(backendIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Wraps the inherited markTrashedPhotosDeletedByBackendId in a transaction.
  @Override
  public void markTrashedPhotosDeletedByBackendId(final List<String> backendIds) {
    __db.beginTransaction();
    try {
      super.markTrashedPhotosDeletedByBackendId(backendIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the file reassignment in a transaction. Attributes with no files are left alone here, and
  // cleanInvalidRefsInPhotoAttrs handles those.
  @Override
  public void reassignPhotoAttrs() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfReassignPhotoAttrs.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfReassignPhotoAttrs.release(_stmt);
    }
  }

  // Runs the inherited setFilter inside one transaction, so all its filter writes commit together
  // or roll back together.
  @Override
  public void setFilter(final PhotoFilterEntity filter) {
    __db.beginTransaction();
    try {
      super.setFilter(filter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites one file row by key and returns the rows changed: 1 on a match, 0 when no row has
  // that key.
  @Override
  public int updateLocalFile(final LocalFileEntity localFile) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the change count for this one entity, added to a total that starts at 0.
      _total +=__updateAdapterOfLocalFileEntity.handle(localFile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
    return _total;
  }

  // Rewrites one photo row by key and returns 1 when the key exists, otherwise 0.
  @Override
  public int updatePhoto(final PhotoMasterEntity photo) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfPhotoMasterEntity.handle(photo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
    return _total;
  }

  // Rewrites one attribute row by key and returns the number of rows changed.
  @Override
  public int updatePhotoAttr(final PhotoAttrEntity photoAttr) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // The count comes back only when handle completes; an exception skips
      // setTransactionSuccessful, and the update rolls back.
      _total +=__updateAdapterOfPhotoAttrEntity.handle(photoAttr);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
    return _total;
  }
}
