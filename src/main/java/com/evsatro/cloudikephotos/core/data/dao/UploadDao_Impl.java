/*
 * Implements the upload data-access layer over a Room database. It turns each abstract query,
 * insert, update and delete into SQLite statements over the photo_master, photo_attr, upload and
 * local_file tables. The constructor builds every insertion, deletion and update adapter and every
 * fixed-text shared statement once. Each write method binds its arguments in placeholder order to
 * one of those objects, or to a freshly compiled statement when the SQL depends on a list size,
 * and runs it inside a transaction that commits only after setTransactionSuccessful. Read methods
 * take a pooled RoomSQLiteQuery, map cursor columns by name into entities or an UploaderMetaDto,
 * and release the query in a finally block. The Observable variants keep their query for the life
 * of the stream and re-run it whenever RxRoom sees a committed write to the tables they name.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import androidx.room.util.StringUtil;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity;
import com.evsatro.cloudikephotos.core.data.internaldto.UploaderMetaDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;


import io.reactivex.Observable;

/**
 * Every member works against the single database handed to the constructor. The adapters and
 * shared statements only hold SQL text until first use, because SharedSQLiteStatement compiles
 * lazily in acquire, so creating the DAO touches no table.
 */
public final class UploadDao_Impl extends UploadDao {
  /**
   * Database that all statements, queries and transactions here run on. The adapters share its
   * invalidation tracker, and that tracker is what wakes the Observable queries after a write
   * commits.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter for photo_master rows, used only by insertPhoto; its INSERT OR IGNORE text is
   * defined in the constructor below.
   */
  private final EntityInsertionAdapter<PhotoMasterEntity> __insertionAdapterOfPhotoMasterEntity;

  /**
   * Insert adapter for photo_attr rows, used only by insertPhotoAttr.
   */
  private final EntityInsertionAdapter<PhotoAttrEntity> __insertionAdapterOfPhotoAttrEntity;

  /**
   * Insert adapter for upload rows, used only by insertUpload.
   */
  private final EntityInsertionAdapter<UploadEntity> __insertionAdapterOfUploadEntity;

  /**
   * Delete adapters match on the primary key alone. This one serves deletePhotoMaster, the next
   * deletePhotoAttr, and the one after deleteLocalFile.
   */
  private final EntityDeletionOrUpdateAdapter<PhotoMasterEntity> __deletionAdapterOfPhotoMasterEntity;

  private final EntityDeletionOrUpdateAdapter<PhotoAttrEntity> __deletionAdapterOfPhotoAttrEntity;

  private final EntityDeletionOrUpdateAdapter<LocalFileEntity> __deletionAdapterOfLocalFileEntity;

  /**
   * Full-row update adapters, one per table. They serve updatePhoto, updateUpload, updatePhotoAttr
   * and updateLocalFile respectively, and each returns how many rows it changed.
   */
  private final EntityDeletionOrUpdateAdapter<PhotoMasterEntity> __updateAdapterOfPhotoMasterEntity;

  private final EntityDeletionOrUpdateAdapter<UploadEntity> __updateAdapterOfUploadEntity;

  private final EntityDeletionOrUpdateAdapter<PhotoAttrEntity> __updateAdapterOfPhotoAttrEntity;

  private final EntityDeletionOrUpdateAdapter<LocalFileEntity> __updateAdapterOfLocalFileEntity;

  /**
   * Fixed-text statements compiled on first acquire and reused afterwards. Each belongs to the
   * method of the matching name, except the reset statement further down, which serves two
   * methods.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUploadByPhotoAutoId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFilesByAttrId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRetryCount;

  private final SharedSQLiteStatement __preparedStmtOfUpdateProgress;

  private final SharedSQLiteStatement __preparedStmtOfAssignLocalFilesFromOldAttrToNew;

  private final SharedSQLiteStatement __preparedStmtOfReassignPhotoAttrToFile;

  /**
   * Shared by markAllErroneousItemsAsPending and resetAllPermanentErroneousItemsToPending. Both
   * acquire and release this same compiled statement, so the two calls behave identically.
   */
  private final SharedSQLiteStatement __preparedStmtOfResetAllPermanentErroneousItemsToPending;

  private final SharedSQLiteStatement __preparedStmtOfMarkUploadsAsPendingByStatus;

  /**
   * Builds every adapter and shared statement up front so that each DAO call only has to bind
   * values and execute. Nothing is compiled or executed against the database inside this
   * constructor.
   */
  public UploadDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds 21 values in the exact column order of the INSERT text. Placeholders are numbered from
    // 1, so adding or moving a column means renumbering every later bind call here and in the
    // matching update adapter.
    this.__insertionAdapterOfPhotoMasterEntity = new EntityInsertionAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an autoId of 0 into NULL so SQLite assigns a fresh key, while any
        // other value is inserted as the key itself. OR IGNORE skips a row that breaks a
        // constraint instead of throwing, and insertAndReturnId then yields -1. Example: autoId 0
        // gives a new id such as 42; a second insert with autoId 42 is ignored and returns -1.
        return "INSERT OR IGNORE INTO `photo_master` (`photo_autoid`,`attr_id_p`,`backend_id`,`user_id`,`created_at`,`updated_at`,`deleted_at`,`created_orig_at`,`description`,`self_url`,`preview_url`,`small_url`,`middle_url`,`content_url`,`client_created_at`,`client_modified_at`,`backend_is_exist`,`backend_trash_is_exist`,`upload_status`,`is_deleted`,`is_my_own_photo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PhotoMasterEntity entity) {
        // autoId and attrId are primitives and are bound directly. Only the first placeholder goes
        // through nullif, so an attrId of 0 is stored as 0 rather than NULL.
        statement.bindLong(1, entity.getAutoId());
        statement.bindLong(2, entity.getAttrId());
        // Every nullable field gets its own null check because bindString and bindLong need a real
        // value. When the value is absent, the branch writes SQL NULL into that column instead.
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
        // created_orig_at is a primitive and is always written, so it is never NULL for rows
        // inserted through this adapter. The composite queries sort by this column in descending
        // order.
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
        // Booleans are stored as the integers 1 and 0. The readers further down treat any non-zero
        // value as true, so a stored 2 would also read back as true.
        final int _tmp;
        _tmp = entity.getBackendIsExist() ? 1 : 0;
        statement.bindLong(17, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.getBackendTrashIsExist() ? 1 : 0;
        statement.bindLong(18, _tmp_1);
        // upload_status is free text and may be NULL. The fixed queries below compare it against
        // literals such as 'PENDING', 'UPLOADING', 'PERMANENT_ERROR' and "DONE", so the stored
        // spelling must match those literals exactly.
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
      }
    };
    // Insert adapter for photo_attr with 13 columns. The same nullif rule applies, so an entity
    // with autoId 0 receives a generated attr_autoid, and insertPhotoAttr returns that new key.
    this.__insertionAdapterOfPhotoAttrEntity = new EntityInsertionAdapter<PhotoAttrEntity>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE applies here as well. A row that conflicts on a constraint is skipped
        // silently, and the caller only learns of it through the -1 return value.
        return "INSERT OR IGNORE INTO `photo_attr` (`attr_autoid`,`file_id`,`file_path`,`file_local_id`,`media_type`,`mime_type`,`width`,`height`,`longitude`,`latitude`,`size`,`checksum`,`is_bucket_enabled_a`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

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
        // width, height, size, longitude and latitude are primitives, so they are always written
        // as numbers. A missing location is stored as whatever double the entity holds, never as
        // NULL.
        statement.bindLong(7, entity.getWidth());
        statement.bindLong(8, entity.getHeight());
        statement.bindDouble(9, entity.getLongitude());
        statement.bindDouble(10, entity.getLatitude());
        statement.bindLong(11, entity.getSize());
        // The checksum may be NULL. getPhotoAttrByChecksum can then never find this row, because a
        // comparison with = against NULL is never true.
        if (entity.getChecksum() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getChecksum());
        }
        final int _tmp;
        _tmp = entity.isBucketEnabled() ? 1 : 0;
        statement.bindLong(13, _tmp);
      }
    };
    // Insert adapter for upload rows. photo_id links the new row to photo_master.photo_autoid, and
    // that link is the key the join and subquery filters below rely on.
    this.__insertionAdapterOfUploadEntity = new EntityInsertionAdapter<UploadEntity>(__db) {
      @Override
      public String createQuery() {
        // Uses the same nullif(?, 0) key handling and OR IGNORE conflict handling as the two
        // adapters above.
        return "INSERT OR IGNORE INTO `upload` (`upload_autoid`,`photo_id`,`worker_id`,`operation_id`,`proxy_upload_id`,`is_forced`,`retry_count`,`next_retry_at`,`progress`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, UploadEntity entity) {
        statement.bindLong(1, entity.getAutoId());
        statement.bindLong(2, entity.getPhotoId());
        if (entity.getWorkerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getWorkerId());
        }
        if (entity.getOperationId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getOperationId());
        }
        if (entity.getProxyUploadId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getProxyUploadId());
        }
        // is_forced is stored as 1 or 0. Later queries test it with both = 1 and IS 1, and either
        // form only matches a stored 1.
        final int _tmp;
        _tmp = entity.isForced() ? 1 : 0;
        statement.bindLong(6, _tmp);
        // retry_count and next_retry_at are always written. next_retry_at drives the ascending
        // order in the composite queries, so a new upload with 0 sorts ahead of any retry
        // scheduled for a later time.
        statement.bindLong(7, entity.getRetryCount());
        statement.bindLong(8, entity.getNextRetryAt());
        // Progress is a float widened to double for binding. Readers use getFloat to fetch it, so
        // the stored value round-trips to the same float.
        statement.bindDouble(9, entity.getProgress());
      }
    };
    // The delete binds only the primary key, so every other field of the entity passed in is
    // ignored. A stale copy still deletes the right row, and an entity whose key no longer exists
    // deletes nothing.
    this.__deletionAdapterOfPhotoMasterEntity = new EntityDeletionOrUpdateAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `photo_master` WHERE `photo_autoid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PhotoMasterEntity entity) {
        statement.bindLong(1, entity.getAutoId());
      }
    };
    this.__deletionAdapterOfPhotoAttrEntity = new EntityDeletionOrUpdateAdapter<PhotoAttrEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `photo_attr` WHERE `attr_autoid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PhotoAttrEntity entity) {
        statement.bindLong(1, entity.getAutoId());
      }
    };
    // local_file has delete and update adapters but no insertion adapter. In this class its rows
    // are only deleted, updated, counted, looked up and reassigned.
    this.__deletionAdapterOfLocalFileEntity = new EntityDeletionOrUpdateAdapter<LocalFileEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `local_file` WHERE `file_autoid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, LocalFileEntity entity) {
        statement.bindLong(1, entity.getAutoId());
      }
    };
    // Overwrites every column of the row whose key equals entity.getAutoId(), so fields left unset
    // in the entity are written as well. Partial changes belong in the dedicated UPDATE statements
    // further down.
    this.__updateAdapterOfPhotoMasterEntity = new EntityDeletionOrUpdateAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that if the new values clash with a unique constraint, SQLite deletes
        // the other conflicting row instead of failing the update.
        return "UPDATE OR REPLACE `photo_master` SET `photo_autoid` = ?,`attr_id_p` = ?,`backend_id` = ?,`user_id` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ?,`created_orig_at` = ?,`description` = ?,`self_url` = ?,`preview_url` = ?,`small_url` = ?,`middle_url` = ?,`content_url` = ?,`client_created_at` = ?,`client_modified_at` = ?,`backend_is_exist` = ?,`backend_trash_is_exist` = ?,`upload_status` = ?,`is_deleted` = ?,`is_my_own_photo` = ? WHERE `photo_autoid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PhotoMasterEntity entity) {
        // Placeholder 1 sets the key to itself. The same autoId is bound again at 22 for the WHERE
        // clause, and both values must stay equal or the row would be moved to a new key.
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
        // The 22nd parameter is the WHERE key. The SET list has one entry per column, 21 in all,
        // so the WHERE value always sits one past the last column.
        statement.bindLong(22, entity.getAutoId());
      }
    };
    // Rewrites all nine upload columns. Parameters 1 to 9 feed SET and parameter 10 feeds WHERE,
    // so a worker that holds an old copy of the entity would overwrite newer progress or retry
    // values.
    this.__updateAdapterOfUploadEntity = new EntityDeletionOrUpdateAdapter<UploadEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `upload` SET `upload_autoid` = ?,`photo_id` = ?,`worker_id` = ?,`operation_id` = ?,`proxy_upload_id` = ?,`is_forced` = ?,`retry_count` = ?,`next_retry_at` = ?,`progress` = ? WHERE `upload_autoid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, UploadEntity entity) {
        statement.bindLong(1, entity.getAutoId());
        statement.bindLong(2, entity.getPhotoId());
        if (entity.getWorkerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getWorkerId());
        }
        if (entity.getOperationId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getOperationId());
        }
        if (entity.getProxyUploadId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getProxyUploadId());
        }
        final int _tmp;
        _tmp = entity.isForced() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindLong(7, entity.getRetryCount());
        statement.bindLong(8, entity.getNextRetryAt());
        statement.bindDouble(9, entity.getProgress());
        statement.bindLong(10, entity.getAutoId());
      }
    };
    // Rewrites all 13 photo_attr columns. Parameter 14 repeats the key for the WHERE clause.
    this.__updateAdapterOfPhotoAttrEntity = new EntityDeletionOrUpdateAdapter<PhotoAttrEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `photo_attr` SET `attr_autoid` = ?,`file_id` = ?,`file_path` = ?,`file_local_id` = ?,`media_type` = ?,`mime_type` = ?,`width` = ?,`height` = ?,`longitude` = ?,`latitude` = ?,`size` = ?,`checksum` = ?,`is_bucket_enabled_a` = ? WHERE `attr_autoid` = ?";
      }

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
        statement.bindLong(14, entity.getAutoId());
      }
    };
    // Full-row update for local_file, used by updateLocalFile. It has 10 parameters: nine columns
    // followed by the key again.
    this.__updateAdapterOfLocalFileEntity = new EntityDeletionOrUpdateAdapter<LocalFileEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `local_file` SET `file_autoid` = ?,`attr_id_f` = ?,`local_id` = ?,`path` = ?,`bucket_id_f` = ?,`taken_at` = ?,`added_at` = ?,`modified_at` = ?,`is_bucket_enabled_f` = ? WHERE `file_autoid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, LocalFileEntity entity) {
        // attr_id_f links a file to a photo_attr row. Changing it moves the file to another
        // attribute set, which is what assignLocalFilesFromOldAttrToNew does for all files at
        // once.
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
        // taken_at, added_at and modified_at are primitives and always hold a number. bucket_id_f
        // and path may be NULL.
        statement.bindLong(6, entity.getTakenAt());
        statement.bindLong(7, entity.getAddedAt());
        statement.bindLong(8, entity.getModifiedAt());
        final int _tmp;
        _tmp = entity.isBucketEnabled() ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindLong(10, entity.getAutoId());
      }
    };
    // The shared statements below are handed out by acquire() and taken back by release(). Until a
    // caller releases its statement, every other acquire compiles a new copy instead of reusing
    // the cached one, so each user releases in a finally block.
    this.__preparedStmtOfDeleteUploadByPhotoAutoId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every upload row of one photo, not just the first. A photo with no uploads is
        // not an error; the statement simply changes zero rows.
        final String _query = "DELETE FROM upload WHERE photo_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFilesByAttrId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes all local_file rows that point at one photo_attr id. The photo_attr row itself
        // stays in place.
        final String _query = "DELETE FROM local_file WHERE attr_id_f = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets one photo's status. The status is the first placeholder and the key the second,
        // which matches the bind order in updateStatus.
        final String _query = "\n"
                + "        UPDATE photo_master SET\n"
                + "            upload_status = ?\n"
                + "        WHERE photo_autoid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRetryCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Retry bookkeeping. The count and the next attempt time are written together, so the
        // next_retry_at ordering in the composite queries never sees one without the other.
        final String _query = "\n"
                + "        UPDATE upload SET\n"
                + "            retry_count = ?,\n"
                + "            next_retry_at = ?\n"
                + "        WHERE upload_autoid = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes only the progress column of one upload row, leaving retry data and is_forced
        // untouched.
        final String _query = "\n"
                + "        UPDATE upload SET\n"
                + "            progress = ?\n"
                + "        WHERE upload_autoid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfAssignLocalFilesFromOldAttrToNew = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The new attr id is the first placeholder and the old id the second. Swapping them would
        // move files in the wrong direction.
        final String _query = "UPDATE local_file SET attr_id_f = ? WHERE attr_id_f = ?";
        return _query;
      }
    };
    this.__preparedStmtOfReassignPhotoAttrToFile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Points a photo_attr row at one of its local files. All three subqueries use the same
        // ordering, so they read file_id, path and local_id from the same row: enabled buckets (1)
        // sort before disabled (0), then the highest file_autoid wins. Example: files (3,
        // disabled), (5, enabled), (9, enabled) give file 9. The EXISTS test leaves the row
        // unchanged when no file remains; without it, the subqueries would return NULL and
        // overwrite all three fields.
        final String _query = "UPDATE photo_attr \n"
                + "        SET\n"
                + "            file_id = (SELECT file_autoid FROM local_file\n"
                + "                       WHERE attr_id_f = ?\n"
                + "                       ORDER BY local_file.is_bucket_enabled_f DESC,\n"
                + "                                local_file.file_autoid DESC\n"
                + "                                LIMIT 1),\n"
                + "            file_path = (SELECT path FROM local_file\n"
                + "                         WHERE attr_id_f = ?\n"
                + "                         ORDER BY local_file.is_bucket_enabled_f DESC,\n"
                + "                                  local_file.file_autoid DESC\n"
                + "                                  LIMIT 1),\n"
                + "            file_local_id = (SELECT local_id FROM local_file\n"
                + "                             WHERE attr_id_f = ?\n"
                + "                             ORDER BY local_file.is_bucket_enabled_f DESC,\n"
                + "                                      local_file.file_autoid DESC\n"
                + "                                      LIMIT 1)\n"
                + "        WHERE\n"
                + "            attr_autoid = ?\n"
                + "            AND\n"
                + "            EXISTS (SELECT file_autoid FROM local_file WHERE attr_id_f = ?)\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfResetAllPermanentErroneousItemsToPending = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Takes no parameters. Every photo whose status is 'PERMANENT_ERROR' moves to 'PENDING',
        // and other statuses are left unchanged.
        final String _query = "UPDATE photo_master\n"
                + "        SET upload_status = 'PENDING'\n"
                + "        WHERE upload_status = 'PERMANENT_ERROR'\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkUploadsAsPendingByStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // IS ? rather than = ? lets a null status match photos whose upload_status is NULL. The
        // statement sets is_forced to 1 on their upload rows and leaves upload_status unchanged.
        final String _query = "UPDATE upload SET is_forced = 1 \n"
                + "        WHERE photo_id IN (SELECT photo_autoid FROM photo_master WHERE upload_status IS ?)\n"
                + "    ";
        return _query;
      }
    };
  }

  /**
   * Returns no type converters, because every column here maps to a primitive, a boxed number, a
   * boolean or a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Streams the photo_master rows for the given ids whose upload row has is_forced = 1. The query
   * runs again every time photo_master or upload changes.
   */
  @Override
  public Observable<List<PhotoMasterEntity>> _getPhotosByIdsForcedAsync(
      final List<Long> photoIds) {
    final StringBuilder _sb = StringUtil.newStringBuilder();
    // The WHERE test on upload.is_forced drops photos that have no upload row. For those rows the
    // LEFT JOIN leaves is_forced NULL, and NULL = 1 is never true, so the join acts as an inner
    // join here.
    _sb.append("SELECT *\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN upload ON upload.photo_id = photo_master.photo_autoid\n"
            + "        WHERE\n"
            + "            upload.is_forced = 1\n"
            + "            AND\n"
            + "            photo_autoid IN (");
    final int _inputSize = photoIds.size();
    // Writes one ? per id, separated by commas. Example: three ids give IN (?,?,?). An empty list
    // gives IN (), which SQLite accepts and matches nothing, so the stream emits an empty list.
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")\n");
    _sb.append("    ");
    // The argument count must equal the number of placeholders written above. The leading 0 shows
    // that no fixed parameters come before the list.
    final int _argCount = 0 + _inputSize;
    // The query is acquired and bound once, here. Every re-run of the callable reuses it, so the
    // ids are fixed for the life of the stream.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sb.toString(), _argCount);
    int _argIndex = 1;
    // Ids bind in list order starting at index 1. A null id binds NULL, which never matches under
    // IN. Duplicate ids are harmless because IN treats its list as a set.
    for (Long _item : photoIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The table names listed here decide when RxRoom re-runs the callable. Any committed write to
    // photo_master or upload triggers a fresh query, including each updateProgress call.
    return RxRoom.createObservable(__db, new String[]{"photo_master", "upload"}, new Callable<List<PhotoMasterEntity>>() {
      @Override
      public List<PhotoMasterEntity> call() throws Exception {
        // Passing false tells DBUtil not to copy the cursor into memory first, so the rows are
        // read straight from the cursor it returns.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // SELECT * over the join also returns the upload columns, but only the 21 photo_master
          // columns are looked up here. getColumnIndexOrThrow throws if a name is missing, and
          // that error reaches the stream's subscriber.
          final int _cursorIndexOfPhotoAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
          final int _cursorIndexOfAttrIdP = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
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
          // The list is sized from the cursor's row count. Because of the join, a photo with
          // several forced upload rows appears once for each of those rows.
          final List<PhotoMasterEntity> _result = new ArrayList<PhotoMasterEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PhotoMasterEntity _item_1;
            final long _tmpAutoId;
            _tmpAutoId = _cursor.getLong(_cursorIndexOfPhotoAutoid);
            final long _tmpAttrId;
            _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrIdP);
            final String _tmpBackendId;
            // Nullable columns are checked with isNull first, so a stored NULL stays null. Reading
            // them with getString or getLong alone would not reliably give null.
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
            // created_orig_at is read without a null check into a primitive long, so this code
            // relies on the column always holding a value.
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
            // Integer flags become booleans by comparing with 0, the reverse of the 1/0 encoding
            // used in the bind methods above.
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
            // The constructor arguments are positional and must follow the PhotoMasterEntity
            // constructor order. Two swapped arguments of the same type would compile but put
            // values into the wrong fields.
            _item_1 = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwn);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // The cursor is closed after each run, while the query object stays alive for the next
          // run of the stream.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // The pooled query is released only when the callable is finalized, because every re-run
        // of the stream needs it. Releasing it inside call() would let the pool hand it to another
        // query while this stream still depends on it.
        _statement.release();
      }
    });
  }

  /**
   * Clears is_forced on every upload row of the given photos and commits the change in one
   * transaction.
   */
  @Override
  public void _markUploadsNonForcedByPhotoIds(final List<Long> photoIds) {
    // Makes Room throw if this blocking write is called while a suspending Room transaction is
    // active, so the two kinds of transaction are not mixed.
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE upload\n"
            + "        SET is_forced = 0\n"
            + "        WHERE photo_id in (");
    // The number of placeholders depends on the list, so the SQL text changes from call to call.
    // That is why this method uses no fixed shared statement. An empty list yields IN (), and
    // nothing is updated.
    StringUtil.appendPlaceholders(_stringBuilder, photoIds.size());
    _stringBuilder.append(")\n    ");
    final String _sql = _stringBuilder.toString();
    // Compiles a new statement on every call because the SQL text varies. This statement is not
    // returned to any pool afterwards.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : photoIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Binding happens before the transaction opens, and only the execution runs inside it. If an
    // exception skips setTransactionSuccessful, endTransaction rolls the change back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Moves every local_file row from one photo_attr to another with a single UPDATE. Example: files
   * 3 and 5 with attr_id_f 10, called with (10, 12), end up with attr_id_f 12. Passing equal ids
   * leaves the table unchanged.
   */
  @Override
  public void assignLocalFilesFromOldAttrToNew(final long oldAttrId, final long newAttrId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfAssignLocalFilesFromOldAttrToNew.acquire();
    int _argIndex = 1;
    // newAttrId goes to placeholder 1, the SET value, and oldAttrId to placeholder 2, the WHERE
    // value, following the order of the SQL text rather than the order of the method's parameters.
    _stmt.bindLong(_argIndex, newAttrId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, oldAttrId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released in finally after endTransaction, so the cached copy goes back
      // even when the update throws.
      __preparedStmtOfAssignLocalFilesFromOldAttrToNew.release(_stmt);
    }
  }

  /**
   * Observable form of getForcedUploadCount. It re-counts whenever upload or photo_master changes.
   */
  @Override
  public Observable<Integer> createForcedUploadCountObservable() {
    // IS 1 matches only a stored 1. IS NOT also counts photos whose status is NULL, because IS NOT
    // treats NULL as an ordinary value. Example: forced uploads for photos with statuses PENDING,
    // NULL and DONE give a count of 2.
    final String _sql = "SELECT COUNT(*) FROM upload \n"
            + "        WHERE upload.is_forced IS 1 \n"
            + "            AND upload.photo_id IN (SELECT photo_autoid FROM photo_master WHERE photo_master.upload_status IS NOT \"DONE\")\n"
            + "    ";
    // This query has no parameters. It is acquired once and reused on every re-count.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createObservable(__db, new String[]{"upload", "photo_master"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          // COUNT(*) always returns exactly one non-null row, so the null branches below are not
          // reached for this query.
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

      @Override
      public void finalize() {
        // As with the other streams, the query is returned to the pool only when the callable is
        // finalized.
        _statement.release();
      }
    });
  }

  /**
   * Streams the number of non-deleted photos whose status is in the given list. Example: with
   * statuses PENDING and ERROR, three PENDING photos (one of them deleted), one ERROR and two DONE
   * photos give 3.
   */
  @Override
  public Observable<Integer> createMediaCountObservable(final List<String> statuses) {
    final StringBuilder _sb = StringUtil.newStringBuilder();
    _sb.append("SELECT COUNT (*) FROM photo_master\n"
            + "        WHERE photo_master.upload_status IN (");
    final int _inputSize = statuses.size();
    // An empty status list produces IN (), so the count is 0 and stays 0 for the life of the
    // stream.
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")\n");
    // Photos flagged is_deleted are excluded, matching getMediaCount and getTotalPhotosCount.
    _sb.append("            AND photo_master.is_deleted = 0\n");
    _sb.append("    ");
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sb.toString(), _argCount);
    int _argIndex = 1;
    // A null entry binds NULL, which IN never matches. Passing null therefore does not count
    // photos whose status is NULL.
    for (String _item : statuses) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Only photo_master is observed, which is enough because this count reads no other table.
    return RxRoom.createObservable(__db, new String[]{"photo_master"}, new Callable<Integer>() {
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

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Deletes all local files linked to one attribute set, inside its own transaction. The statement
   * is released in finally, as in the other shared-statement writers.
   */
  @Override
  public void deleteFilesByAttrId(final long attrId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFilesByAttrId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, attrId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFilesByAttrId.release(_stmt);
    }
  }

  /**
   * Deletes one local_file row by file_autoid. A row that is already gone causes no error.
   */
  @Override
  public void deleteLocalFile(final LocalFileEntity file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalFileEntity.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes one photo_attr row by attr_autoid. Local files and photos that still point at that id
   * are not touched by this call.
   */
  @Override
  public void deletePhotoAttr(final PhotoAttrEntity attr) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPhotoAttrEntity.handle(attr);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes one photo_master row by photo_autoid. Its upload rows are not removed here;
   * deleteUploadByPhotoAutoId does that separately.
   */
  @Override
  public void deletePhotoMaster(final PhotoMasterEntity photo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPhotoMasterEntity.handle(photo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes all upload rows for one photo. The photo_master row itself is kept.
   */
  @Override
  public void deleteUploadByPhotoAutoId(final long photoId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUploadByPhotoAutoId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, photoId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUploadByPhotoAutoId.release(_stmt);
    }
  }

  /**
   * Returns every photo whose status is exactly 'UPLOADING', whether deleted or not, as a blocking
   * list. The list is empty when none match.
   */
  @Override
  public List<PhotoMasterEntity> getAllProcessingPhotos() {
    final String _sql = "SELECT * FROM photo_master WHERE upload_status = 'UPLOADING'";
    // Even a query with no parameters is drawn from the pool, and the finally block below returns
    // it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs synchronously on the calling thread, so callers must keep it off the main thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhotoAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrIdP = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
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
      // Each cursor row becomes one entity, in the order SQLite returns them. The SQL has no ORDER
      // BY, so that order is not guaranteed.
      final List<PhotoMasterEntity> _result = new ArrayList<PhotoMasterEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PhotoMasterEntity _item;
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfPhotoAutoid);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrIdP);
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
        _item = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwn);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, so a pooled query is never
      // reused while its cursor is still open.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Picks the next upload candidate: the first non-deleted photo with the given status whose attr
   * row has an allowed media type, an enabled bucket and a size under the limit. It returns that
   * photo with its attr and upload rows, or null when nothing matches.
   */
  @Override
  public UploaderMetaDto getCompositeItemOfStatus(final String status,
      final List<String> mediaTypes, final long sizeLimit) {
    final StringBuilder _sb = StringUtil.newStringBuilder();
    // photo_attr is LEFT JOINed, but the WHERE filters on media_type, bucket and size reject
    // NULLs, so a matched row always has an attr. The upload side stays optional.
    _sb.append("SELECT photo_master.*, photo_attr.*, upload.*\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "            LEFT JOIN upload ON photo_master.photo_autoid = upload.photo_id\n"
            + "        WHERE photo_master.upload_status = ?\n"
            + "            AND photo_attr.media_type IN (");
    final int _inputSize = mediaTypes.size();
    // An empty mediaTypes list gives IN (), which matches no row, so the method returns null.
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")\n");
    _sb.append("            AND photo_master.is_deleted = 0\n");
    // Only attr rows whose bucket flag is non-zero are picked, which skips files in disabled
    // buckets.
    _sb.append("            AND photo_attr.is_bucket_enabled_a != 0\n");
    // The comparison is strictly less than. Example: with a limit of 1000, a file of size 999
    // qualifies and one of size 1000 does not.
    _sb.append("            AND photo_attr.size < ?\n");
    _sb.append("        ORDER BY\n");
    // In SQLite, NULLs sort first in ascending order, so photos without an upload row come before
    // those with one, then earlier retry times, then newer photos. Example: (retry 0, created 5),
    // (0, 9) and (100, 20) pick the row created at 9.
    _sb.append("            upload.next_retry_at ASC,\n");
    _sb.append("            photo_master.created_orig_at DESC\n");
    _sb.append("        ");
    // One status, then one value per media type, then the size limit. Example: two media types
    // give 1 + 2 + 1 = 4 arguments.
    final int _argCount = 1 + _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sb.toString(), _argCount);
    int _argIndex = 1;
    // A null status binds NULL, and upload_status = NULL is never true, so a null status always
    // yields null.
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    // Media types occupy indexes 2 to 1 + n in list order.
    _argIndex = 2;
    for (String _item : mediaTypes) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The size limit sits right after the list, at index 2 + n. Example: with two types it is
    // bound at index 4.
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, sizeLimit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Columns are found by bare name across all three tables. This works because the names never
      // repeat, for example attr_id_p against attr_id_f and is_bucket_enabled_a against
      // is_bucket_enabled_f.
      final int _cursorIndexOfPhotoAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrIdP = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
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
      // attr_autoid starts the photo_attr block. Its fields are mapped to PhotoAttrEntity below
      // under the local name _cursorIndexOfAutoId.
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
      final int _cursorIndexOfBucketEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      // upload_autoid starts the upload block, kept apart from the attr key by the _1 suffix.
      final int _cursorIndexOfAutoId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_autoid");
      final int _cursorIndexOfPhotoId = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_id");
      final int _cursorIndexOfWorkerId = CursorUtil.getColumnIndexOrThrow(_cursor, "worker_id");
      final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_id");
      final int _cursorIndexOfProxyUploadId = CursorUtil.getColumnIndexOrThrow(_cursor, "proxy_upload_id");
      final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final UploaderMetaDto _result;
      // Only the first row in the ORDER BY sequence is read, and any further matches are ignored.
      if (_cursor.moveToFirst()) {
        final PhotoMasterEntity _tmpPhoto;
        // The photo part counts as absent only if every one of its columns is NULL. A single
        // non-null column is enough for the entity to be built.
        if (_cursor.isNull(_cursorIndexOfPhotoAutoid) && _cursor.isNull(_cursorIndexOfAttrIdP) && _cursor.isNull(_cursorIndexOfBackendId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDeletedAt) && _cursor.isNull(_cursorIndexOfCreatedOrigAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfSelfUrl) && _cursor.isNull(_cursorIndexOfPreviewUrl) && _cursor.isNull(_cursorIndexOfThumbSmallUrl) && _cursor.isNull(_cursorIndexOfThumbMiddleUrl) && _cursor.isNull(_cursorIndexOfContentUrl) && _cursor.isNull(_cursorIndexOfClientCreatedAt) && _cursor.isNull(_cursorIndexOfClientModifiedAt) && _cursor.isNull(_cursorIndexOfBackendIsExist) && _cursor.isNull(_cursorIndexOfBackendTrashIsExist) && _cursor.isNull(_cursorIndexOfUploadStatus) && _cursor.isNull(_cursorIndexOfIsDeleted) && _cursor.isNull(_cursorIndexOfIsMyOwn)) {
          _tmpPhoto = null;
        } else {
          final long _tmpAutoId;
          _tmpAutoId = _cursor.getLong(_cursorIndexOfPhotoAutoid);
          final long _tmpAttrId;
          _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrIdP);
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
          _tmpPhoto = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwn);
        }
        final PhotoAttrEntity _tmpAttr;
        // The same all-NULL test applies to the attr block. Here the WHERE filters already
        // guarantee an attr row, so this branch builds the entity.
        if (_cursor.isNull(_cursorIndexOfAutoId) && _cursor.isNull(_cursorIndexOfFileId) && _cursor.isNull(_cursorIndexOfFilePath) && _cursor.isNull(_cursorIndexOfFileLocalId) && _cursor.isNull(_cursorIndexOfMediaType) && _cursor.isNull(_cursorIndexOfMimeType) && _cursor.isNull(_cursorIndexOfWidth) && _cursor.isNull(_cursorIndexOfHeight) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfSize) && _cursor.isNull(_cursorIndexOfChecksum) && _cursor.isNull(_cursorIndexOfBucketEnabled)) {
          _tmpAttr = null;
        } else {
          final long _tmpAutoId_1;
          _tmpAutoId_1 = _cursor.getLong(_cursorIndexOfAutoId);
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
          final boolean _tmpBucketEnabled;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfBucketEnabled);
          _tmpBucketEnabled = _tmp_4 != 0;
          _tmpAttr = new PhotoAttrEntity(_tmpAutoId_1,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpBucketEnabled);
        }
        final UploadEntity _tmpUpload;
        // The upload block is all NULL when the LEFT JOIN found no upload for the photo, and the
        // DTO then carries a null upload. A photo with several uploads yields several rows, and
        // only the first by the ordering is used.
        if (_cursor.isNull(_cursorIndexOfAutoId_1) && _cursor.isNull(_cursorIndexOfPhotoId) && _cursor.isNull(_cursorIndexOfWorkerId) && _cursor.isNull(_cursorIndexOfOperationId) && _cursor.isNull(_cursorIndexOfProxyUploadId) && _cursor.isNull(_cursorIndexOfIsForced) && _cursor.isNull(_cursorIndexOfRetryCount) && _cursor.isNull(_cursorIndexOfNextRetryAt) && _cursor.isNull(_cursorIndexOfProgress)) {
          _tmpUpload = null;
        } else {
          final long _tmpAutoId_2;
          _tmpAutoId_2 = _cursor.getLong(_cursorIndexOfAutoId_1);
          final long _tmpPhotoId;
          _tmpPhotoId = _cursor.getLong(_cursorIndexOfPhotoId);
          final String _tmpWorkerId;
          if (_cursor.isNull(_cursorIndexOfWorkerId)) {
            _tmpWorkerId = null;
          } else {
            _tmpWorkerId = _cursor.getString(_cursorIndexOfWorkerId);
          }
          final String _tmpOperationId;
          if (_cursor.isNull(_cursorIndexOfOperationId)) {
            _tmpOperationId = null;
          } else {
            _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
          }
          final String _tmpProxyUploadId;
          if (_cursor.isNull(_cursorIndexOfProxyUploadId)) {
            _tmpProxyUploadId = null;
          } else {
            _tmpProxyUploadId = _cursor.getString(_cursorIndexOfProxyUploadId);
          }
          final boolean _tmpIsForced;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfIsForced);
          _tmpIsForced = _tmp_5 != 0;
          final int _tmpRetryCount;
          _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
          final long _tmpNextRetryAt;
          _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
          final float _tmpProgress;
          _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
          _tmpUpload = new UploadEntity(_tmpAutoId_2,_tmpPhotoId,_tmpWorkerId,_tmpOperationId,_tmpProxyUploadId,_tmpIsForced,_tmpRetryCount,_tmpNextRetryAt,_tmpProgress);
        }
        // The three parts are packed together. A caller must handle a null upload, and with the
        // other lookups a null attr as well.
        _result = new UploaderMetaDto(_tmpPhoto,_tmpAttr,_tmpUpload);
      } else {
        // No matching row at all gives a null DTO, not a DTO filled with nulls.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Forced variant of the candidate lookup. It requires is_forced = 1 and does not filter on media
   * type or bucket.
   */
  @Override
  public UploaderMetaDto getCompositeItemOfStatusForced(final String status, final long sizeLimit) {
    // is_forced = 1 removes photos without an upload row, and size < ? removes those without an
    // attr row, because each of those comparisons is never true for NULL. Both parts of the result
    // are therefore always present.
    final String _sql = "SELECT photo_master.*, photo_attr.*, upload.*\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "            LEFT JOIN upload ON photo_master.photo_autoid = upload.photo_id\n"
            + "        WHERE photo_master.upload_status = ?\n"
            + "            AND upload.is_forced = 1\n"
            + "            AND photo_master.is_deleted = 0\n"
            + "            AND photo_attr.size < ?\n"
            + "        ORDER BY\n"
            + "            upload.next_retry_at ASC,\n"
            + "            photo_master.created_orig_at DESC\n"
            + "        ";
    // Two fixed parameters: the status at index 1 and the size limit at index 2.
    final int _argCount = 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, sizeLimit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhotoAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrIdP = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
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
      final int _cursorIndexOfBucketEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      final int _cursorIndexOfAutoId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_autoid");
      final int _cursorIndexOfPhotoId = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_id");
      final int _cursorIndexOfWorkerId = CursorUtil.getColumnIndexOrThrow(_cursor, "worker_id");
      final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_id");
      final int _cursorIndexOfProxyUploadId = CursorUtil.getColumnIndexOrThrow(_cursor, "proxy_upload_id");
      final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final UploaderMetaDto _result;
      // Mapping matches getCompositeItemOfStatus; only the first row by retry time and then newest
      // photo is used.
      if (_cursor.moveToFirst()) {
        final PhotoMasterEntity _tmpPhoto;
        if (_cursor.isNull(_cursorIndexOfPhotoAutoid) && _cursor.isNull(_cursorIndexOfAttrIdP) && _cursor.isNull(_cursorIndexOfBackendId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDeletedAt) && _cursor.isNull(_cursorIndexOfCreatedOrigAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfSelfUrl) && _cursor.isNull(_cursorIndexOfPreviewUrl) && _cursor.isNull(_cursorIndexOfThumbSmallUrl) && _cursor.isNull(_cursorIndexOfThumbMiddleUrl) && _cursor.isNull(_cursorIndexOfContentUrl) && _cursor.isNull(_cursorIndexOfClientCreatedAt) && _cursor.isNull(_cursorIndexOfClientModifiedAt) && _cursor.isNull(_cursorIndexOfBackendIsExist) && _cursor.isNull(_cursorIndexOfBackendTrashIsExist) && _cursor.isNull(_cursorIndexOfUploadStatus) && _cursor.isNull(_cursorIndexOfIsDeleted) && _cursor.isNull(_cursorIndexOfIsMyOwn)) {
          _tmpPhoto = null;
        } else {
          final long _tmpAutoId;
          _tmpAutoId = _cursor.getLong(_cursorIndexOfPhotoAutoid);
          final long _tmpAttrId;
          _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrIdP);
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
          _tmpPhoto = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwn);
        }
        final PhotoAttrEntity _tmpAttr;
        if (_cursor.isNull(_cursorIndexOfAutoId) && _cursor.isNull(_cursorIndexOfFileId) && _cursor.isNull(_cursorIndexOfFilePath) && _cursor.isNull(_cursorIndexOfFileLocalId) && _cursor.isNull(_cursorIndexOfMediaType) && _cursor.isNull(_cursorIndexOfMimeType) && _cursor.isNull(_cursorIndexOfWidth) && _cursor.isNull(_cursorIndexOfHeight) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfSize) && _cursor.isNull(_cursorIndexOfChecksum) && _cursor.isNull(_cursorIndexOfBucketEnabled)) {
          _tmpAttr = null;
        } else {
          final long _tmpAutoId_1;
          _tmpAutoId_1 = _cursor.getLong(_cursorIndexOfAutoId);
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
          final boolean _tmpBucketEnabled;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfBucketEnabled);
          _tmpBucketEnabled = _tmp_4 != 0;
          _tmpAttr = new PhotoAttrEntity(_tmpAutoId_1,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpBucketEnabled);
        }
        final UploadEntity _tmpUpload;
        if (_cursor.isNull(_cursorIndexOfAutoId_1) && _cursor.isNull(_cursorIndexOfPhotoId) && _cursor.isNull(_cursorIndexOfWorkerId) && _cursor.isNull(_cursorIndexOfOperationId) && _cursor.isNull(_cursorIndexOfProxyUploadId) && _cursor.isNull(_cursorIndexOfIsForced) && _cursor.isNull(_cursorIndexOfRetryCount) && _cursor.isNull(_cursorIndexOfNextRetryAt) && _cursor.isNull(_cursorIndexOfProgress)) {
          _tmpUpload = null;
        } else {
          final long _tmpAutoId_2;
          _tmpAutoId_2 = _cursor.getLong(_cursorIndexOfAutoId_1);
          final long _tmpPhotoId;
          _tmpPhotoId = _cursor.getLong(_cursorIndexOfPhotoId);
          final String _tmpWorkerId;
          if (_cursor.isNull(_cursorIndexOfWorkerId)) {
            _tmpWorkerId = null;
          } else {
            _tmpWorkerId = _cursor.getString(_cursorIndexOfWorkerId);
          }
          final String _tmpOperationId;
          if (_cursor.isNull(_cursorIndexOfOperationId)) {
            _tmpOperationId = null;
          } else {
            _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
          }
          final String _tmpProxyUploadId;
          if (_cursor.isNull(_cursorIndexOfProxyUploadId)) {
            _tmpProxyUploadId = null;
          } else {
            _tmpProxyUploadId = _cursor.getString(_cursorIndexOfProxyUploadId);
          }
          final boolean _tmpIsForced;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfIsForced);
          _tmpIsForced = _tmp_5 != 0;
          final int _tmpRetryCount;
          _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
          final long _tmpNextRetryAt;
          _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
          final float _tmpProgress;
          _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
          _tmpUpload = new UploadEntity(_tmpAutoId_2,_tmpPhotoId,_tmpWorkerId,_tmpOperationId,_tmpProxyUploadId,_tmpIsForced,_tmpRetryCount,_tmpNextRetryAt,_tmpProgress);
        }
        _result = new UploaderMetaDto(_tmpPhoto,_tmpAttr,_tmpUpload);
      } else {
        // Returns null when no non-deleted forced photo with this status fits under the size
        // limit.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Blocking count of forced uploads whose photo is not DONE, using the same SQL as
   * createForcedUploadCountObservable.
   */
  @Override
  public int getForcedUploadCount() {
    final String _sql = "SELECT COUNT(*) FROM upload \n"
            + "        WHERE upload.is_forced IS 1 \n"
            + "            AND upload.photo_id IN (SELECT photo_autoid FROM photo_master WHERE photo_master.upload_status IS NOT \"DONE\")\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // The count is read straight into an int. The 0 fallback below is not expected, because
      // COUNT(*) always returns one row.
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

  /**
   * Looks up one local file by its primary key and returns null when no row has that key.
   */
  @Override
  public LocalFileEntity getLocalFileById(final long autoId) {
    final String _sql = "SELECT * FROM local_file WHERE file_autoid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, autoId);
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
      final int _cursorIndexOfBucketEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_f");
      final LocalFileEntity _result;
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
        final boolean _tmpBucketEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBucketEnabled);
        _tmpBucketEnabled = _tmp != 0;
        _result = new LocalFileEntity(_tmpAutoId,_tmpAttrId,_tmpLocalId,_tmpPath,_tmpBucketId,_tmpTakenAt,_tmpAddedAt,_tmpModifiedAt,_tmpBucketEnabled);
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
  public int getLocalFileCountByAttrId(final long attrId) {
    // Counts the local files still linked to one photo_attr. A count of 0 means
    // reassignPhotoAttrToFile would leave that attr unchanged.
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

  /**
   * Chooses the file that should represent an attribute set, preferring one in an enabled bucket
   * and, among equals, the highest file_autoid. Example: files (3, disabled) and (4, disabled)
   * give file 4; adding (2, enabled) gives file 2.
   */
  @Override
  public LocalFileEntity getLocalFileOfAttrPreferableEnabledBucket(final long attrId) {
    // The SQL has no LIMIT, so every matching row is fetched, but only the first is mapped. The
    // ordering is the same one reassignPhotoAttrToFile uses, so both pick the same file.
    final String _sql = "\n"
            + "        SELECT * FROM local_file\n"
            + "        WHERE attr_id_f = ?\n"
            + "        ORDER BY is_bucket_enabled_f DESC,\n"
            + "                 file_autoid DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, attrId);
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
      final int _cursorIndexOfBucketEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_f");
      final LocalFileEntity _result;
      // null when the attr has no files at all.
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
        final boolean _tmpBucketEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBucketEnabled);
        _tmpBucketEnabled = _tmp != 0;
        _result = new LocalFileEntity(_tmpAutoId,_tmpAttrId,_tmpLocalId,_tmpPath,_tmpBucketId,_tmpTakenAt,_tmpAddedAt,_tmpModifiedAt,_tmpBucketEnabled);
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
   * Blocking form of createMediaCountObservable: non-deleted photos whose status is in the list.
   * An empty list gives 0.
   */
  @Override
  public int getMediaCount(final List<String> statuses) {
    final StringBuilder _sb = StringUtil.newStringBuilder();
    _sb.append("SELECT COUNT (*) FROM photo_master\n"
            + "        WHERE photo_master.upload_status IN (");
    final int _inputSize = statuses.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")\n");
    _sb.append("            AND photo_master.is_deleted = 0\n");
    _sb.append("    ");
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sb.toString(), _argCount);
    int _argIndex = 1;
    for (String _item : statuses) {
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

  /**
   * Finds an attr row by content checksum. A null checksum binds NULL, and = NULL never matches,
   * so the result is then null.
   */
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
      // If several rows share a checksum, the first one the cursor returns is used. The SQL does
      // not fix which one that is.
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

  /**
   * Looks up one photo_attr by key and returns null when it is missing.
   */
  @Override
  public PhotoAttrEntity getPhotoAttrById(final long autoId) {
    final String _sql = "SELECT * FROM photo_attr WHERE attr_autoid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, autoId);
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

  /**
   * Returns the photo linked to an attr id, or null. If getPhotoCountByAttrId reports more than
   * one such photo, only the first row returned is mapped.
   */
  @Override
  public PhotoMasterEntity getPhotoByAttrId(final long attrId) {
    final String _sql = "SELECT * FROM photo_master WHERE attr_id_p = ?";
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
      final int _cursorIndexOfSmallUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfMiddleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "content_url");
      final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfIsMyOwnPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own_photo");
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
        final String _tmpSmallUrl;
        if (_cursor.isNull(_cursorIndexOfSmallUrl)) {
          _tmpSmallUrl = null;
        } else {
          _tmpSmallUrl = _cursor.getString(_cursorIndexOfSmallUrl);
        }
        final String _tmpMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfMiddleUrl)) {
          _tmpMiddleUrl = null;
        } else {
          _tmpMiddleUrl = _cursor.getString(_cursorIndexOfMiddleUrl);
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
        final boolean _tmpIsMyOwnPhoto;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyOwnPhoto);
        _tmpIsMyOwnPhoto = _tmp_3 != 0;
        _result = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwnPhoto);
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
   * Looks up a photo by backend_id. A null id binds NULL, and = NULL matches nothing, so it
   * returns null.
   */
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
      final int _cursorIndexOfSmallUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfMiddleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "content_url");
      final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfIsMyOwnPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own_photo");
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
        final String _tmpSmallUrl;
        if (_cursor.isNull(_cursorIndexOfSmallUrl)) {
          _tmpSmallUrl = null;
        } else {
          _tmpSmallUrl = _cursor.getString(_cursorIndexOfSmallUrl);
        }
        final String _tmpMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfMiddleUrl)) {
          _tmpMiddleUrl = null;
        } else {
          _tmpMiddleUrl = _cursor.getString(_cursorIndexOfMiddleUrl);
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
        final boolean _tmpIsMyOwnPhoto;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyOwnPhoto);
        _tmpIsMyOwnPhoto = _tmp_3 != 0;
        _result = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwnPhoto);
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
   * Looks up one photo by its primary key, including deleted photos, since there is no is_deleted
   * filter.
   */
  @Override
  public PhotoMasterEntity getPhotoById(final long autoId) {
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
      final int _cursorIndexOfSmallUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfMiddleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "content_url");
      final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfBackendTrashIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_trash_is_exist");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfIsMyOwnPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own_photo");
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
        final String _tmpSmallUrl;
        if (_cursor.isNull(_cursorIndexOfSmallUrl)) {
          _tmpSmallUrl = null;
        } else {
          _tmpSmallUrl = _cursor.getString(_cursorIndexOfSmallUrl);
        }
        final String _tmpMiddleUrl;
        if (_cursor.isNull(_cursorIndexOfMiddleUrl)) {
          _tmpMiddleUrl = null;
        } else {
          _tmpMiddleUrl = _cursor.getString(_cursorIndexOfMiddleUrl);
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
        final boolean _tmpIsMyOwnPhoto;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyOwnPhoto);
        _tmpIsMyOwnPhoto = _tmp_3 != 0;
        _result = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwnPhoto);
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
  public int getPhotoCountByAttrId(final long attrId) {
    // COUNT(photo_autoid) counts the rows whose key is not NULL for one attr id. The result is 0
    // when none exist.
    final String _sql = "SELECT COUNT(photo_autoid) FROM photo_master WHERE attr_id_p = ?";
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

  /**
   * Counts photos still in the upload pipeline (PENDING, UPLOADING, INTERRUPTED, CONFIRMING or
   * ERROR) with an allowed media type and an enabled bucket. Deleted photos are not excluded here.
   */
  @Override
  public int getProcessingPhotosCount(final List<String> mediaTypes) {
    final StringBuilder _sb = StringUtil.newStringBuilder();
    // The status list is fixed in the SQL, so only the media types are bound. DONE and
    // PERMANENT_ERROR photos are never counted.
    _sb.append("SELECT COUNT(*)\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            upload_status IN ('PENDING', 'UPLOADING', 'INTERRUPTED', 'CONFIRMING', 'ERROR') \n"
            + "            AND\n"
            + "            media_type IN (");
    // An empty media type list gives IN () and a count of 0. Photos without an attr row never
    // count, because their media_type is NULL.
    final int _inputSize = mediaTypes.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")\n");
    _sb.append("            AND\n");
    // media_type and is_bucket_enabled_a are unqualified. They resolve to photo_attr because no
    // other joined table has columns with those names.
    _sb.append("            is_bucket_enabled_a != 0\n");
    _sb.append("        ");
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sb.toString(), _argCount);
    int _argIndex = 1;
    for (String _item : mediaTypes) {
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

  /**
   * Counts photo_master rows not flagged is_deleted.
   */
  @Override
  public int getTotalPhotosCount() {
    final String _sql = "SELECT COUNT(*) FROM photo_master WHERE is_deleted = 0";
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

  @Override
  public Observable<Integer> getTotalPhotosCountAsync() {
    // Counts every photo_master row, deleted ones included, so its value can be higher than
    // getTotalPhotosCount for the same data.
    final String _sql = "SELECT COUNT(*) FROM photo_master";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createObservable(__db, new String[]{"photo_master"}, new Callable<Integer>() {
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

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Looks up one upload row by its key and returns null when it is absent.
   */
  @Override
  public UploadEntity getUploadById(final long autoId) {
    final String _sql = "SELECT * FROM upload WHERE upload_autoid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, autoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_autoid");
      final int _cursorIndexOfPhotoId = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_id");
      final int _cursorIndexOfWorkerId = CursorUtil.getColumnIndexOrThrow(_cursor, "worker_id");
      final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_id");
      final int _cursorIndexOfProxyUploadId = CursorUtil.getColumnIndexOrThrow(_cursor, "proxy_upload_id");
      final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final UploadEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpPhotoId;
        _tmpPhotoId = _cursor.getLong(_cursorIndexOfPhotoId);
        final String _tmpWorkerId;
        if (_cursor.isNull(_cursorIndexOfWorkerId)) {
          _tmpWorkerId = null;
        } else {
          _tmpWorkerId = _cursor.getString(_cursorIndexOfWorkerId);
        }
        final String _tmpOperationId;
        if (_cursor.isNull(_cursorIndexOfOperationId)) {
          _tmpOperationId = null;
        } else {
          _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
        }
        final String _tmpProxyUploadId;
        if (_cursor.isNull(_cursorIndexOfProxyUploadId)) {
          _tmpProxyUploadId = null;
        } else {
          _tmpProxyUploadId = _cursor.getString(_cursorIndexOfProxyUploadId);
        }
        final boolean _tmpIsForced;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsForced);
        _tmpIsForced = _tmp != 0;
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final long _tmpNextRetryAt;
        _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
        final float _tmpProgress;
        _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
        _result = new UploadEntity(_tmpAutoId,_tmpPhotoId,_tmpWorkerId,_tmpOperationId,_tmpProxyUploadId,_tmpIsForced,_tmpRetryCount,_tmpNextRetryAt,_tmpProgress);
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
   * Returns an upload row for a photo. If the photo has several, the query does not fix which one
   * comes first.
   */
  @Override
  public UploadEntity getUploadByPhotoId(final long photoId) {
    final String _sql = "SELECT * FROM upload WHERE photo_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, photoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_autoid");
      final int _cursorIndexOfPhotoId = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_id");
      final int _cursorIndexOfWorkerId = CursorUtil.getColumnIndexOrThrow(_cursor, "worker_id");
      final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_id");
      final int _cursorIndexOfProxyUploadId = CursorUtil.getColumnIndexOrThrow(_cursor, "proxy_upload_id");
      final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final UploadEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpPhotoId;
        _tmpPhotoId = _cursor.getLong(_cursorIndexOfPhotoId);
        final String _tmpWorkerId;
        if (_cursor.isNull(_cursorIndexOfWorkerId)) {
          _tmpWorkerId = null;
        } else {
          _tmpWorkerId = _cursor.getString(_cursorIndexOfWorkerId);
        }
        final String _tmpOperationId;
        if (_cursor.isNull(_cursorIndexOfOperationId)) {
          _tmpOperationId = null;
        } else {
          _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
        }
        final String _tmpProxyUploadId;
        if (_cursor.isNull(_cursorIndexOfProxyUploadId)) {
          _tmpProxyUploadId = null;
        } else {
          _tmpProxyUploadId = _cursor.getString(_cursorIndexOfProxyUploadId);
        }
        final boolean _tmpIsForced;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsForced);
        _tmpIsForced = _tmp != 0;
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final long _tmpNextRetryAt;
        _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
        final float _tmpProgress;
        _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
        _result = new UploadEntity(_tmpAutoId,_tmpPhotoId,_tmpWorkerId,_tmpOperationId,_tmpProxyUploadId,_tmpIsForced,_tmpRetryCount,_tmpNextRetryAt,_tmpProgress);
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
   * Counts uploads with a given forced flag whose photo status is in the list. Example: isForced
   * true with statuses PENDING and ERROR binds [1, 'PENDING', 'ERROR'], three arguments in all.
   */
  @Override
  public int getUploadCountByStatuses(final boolean isForced, final List<String> statuses) {
    final StringBuilder _sb = StringUtil.newStringBuilder();
    _sb.append("SELECT COUNT(*) FROM upload \n"
            + "        WHERE upload.is_forced IS ?\n"
            + "            AND upload.photo_id IN (\n"
            + "                SELECT photo_autoid FROM photo_master \n"
            + "                    WHERE photo_master.upload_status IN (");
    final int _inputSize = statuses.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")\n");
    _sb.append("            )\n");
    _sb.append("    ");
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sb.toString(), _argCount);
    int _argIndex = 1;
    final int _tmp;
    // The boolean is bound as 1 or 0 for the IS comparison. Rows whose is_forced is NULL therefore
    // never match either value.
    _tmp = isForced ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // The statuses start at index 2, right after the flag. An empty list yields IN () and a count
    // of 0.
    _argIndex = 2;
    for (String _item : statuses) {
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

  /**
   * Returns the non-forced upload rows whose photo status is in the list. The forced filter is
   * fixed in the SQL rather than bound.
   */
  @Override
  public List<UploadEntity> getUploadsByStatuses(final List<String> statuses) {
    final StringBuilder _sb = StringUtil.newStringBuilder();
    _sb.append("SELECT * FROM upload \n"
            + "        WHERE upload.is_forced IS 0\n"
            + "            AND upload.photo_id IN (\n"
            + "                SELECT photo_autoid FROM photo_master \n"
            + "                    WHERE photo_master.upload_status IN (");
    final int _inputSize = statuses.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")\n");
    _sb.append("            )\n");
    _sb.append("    ");
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sb.toString(), _argCount);
    int _argIndex = 1;
    for (String _item : statuses) {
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
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_autoid");
      final int _cursorIndexOfPhotoId = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_id");
      final int _cursorIndexOfWorkerId = CursorUtil.getColumnIndexOrThrow(_cursor, "worker_id");
      final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_id");
      final int _cursorIndexOfProxyUploadId = CursorUtil.getColumnIndexOrThrow(_cursor, "proxy_upload_id");
      final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final List<UploadEntity> _result = new ArrayList<UploadEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UploadEntity _item_1;
        final long _tmpAutoId;
        _tmpAutoId = _cursor.getLong(_cursorIndexOfAutoId);
        final long _tmpPhotoId;
        _tmpPhotoId = _cursor.getLong(_cursorIndexOfPhotoId);
        final String _tmpWorkerId;
        if (_cursor.isNull(_cursorIndexOfWorkerId)) {
          _tmpWorkerId = null;
        } else {
          _tmpWorkerId = _cursor.getString(_cursorIndexOfWorkerId);
        }
        final String _tmpOperationId;
        if (_cursor.isNull(_cursorIndexOfOperationId)) {
          _tmpOperationId = null;
        } else {
          _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
        }
        final String _tmpProxyUploadId;
        if (_cursor.isNull(_cursorIndexOfProxyUploadId)) {
          _tmpProxyUploadId = null;
        } else {
          _tmpProxyUploadId = _cursor.getString(_cursorIndexOfProxyUploadId);
        }
        final boolean _tmpIsForced;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsForced);
        _tmpIsForced = _tmp != 0;
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final long _tmpNextRetryAt;
        _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
        final float _tmpProgress;
        _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
        _item_1 = new UploadEntity(_tmpAutoId,_tmpPhotoId,_tmpWorkerId,_tmpOperationId,_tmpProxyUploadId,_tmpIsForced,_tmpRetryCount,_tmpNextRetryAt,_tmpProgress);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Inserts a photo in its own transaction and returns the new row id, or -1 when OR IGNORE
   * skipped the row.
   */
  @Override
  public long insertPhoto(final PhotoMasterEntity photo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With autoId 0 the returned id is the key SQLite chose, and callers use it as photo_id for
      // the upload row.
      long _result = __insertionAdapterOfPhotoMasterEntity.insertAndReturnId(photo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same pattern for photo_attr. The returned id is the value photo_master.attr_id_p and
   * local_file.attr_id_f must point to.
   */
  @Override
  public long insertPhotoAttr(final PhotoAttrEntity attr) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfPhotoAttrEntity.insertAndReturnId(attr);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts an upload row. A conflict returns -1 instead of throwing, so callers must check the
   * result.
   */
  @Override
  public long insertUpload(final UploadEntity upload) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfUploadEntity.insertAndReturnId(upload);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the same compiled statement as resetAllPermanentErroneousItemsToPending: every
   * PERMANENT_ERROR photo becomes PENDING.
   */
  @Override
  public void markAllErroneousItemsAsPending() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetAllPermanentErroneousItemsToPending.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetAllPermanentErroneousItemsToPending.release(_stmt);
    }
  }

  /**
   * Sets is_forced to 1 for every upload of the given photos. Photos without an upload row are
   * unaffected, because this only updates existing rows.
   */
  @Override
  public void markUploadsAsForceByPhotoIds(final List<Long> photoIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list is built per call. Example: ids [4, 7] give IN (?,?). An empty list gives IN (),
    // and no row changes.
    _stringBuilder.append("UPDATE upload SET is_forced = 1 WHERE photo_id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, photoIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh each call because the placeholder count varies, then bound and executed
    // inside a transaction.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : photoIds) {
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

  @Override
  public void markUploadsAsNonForcedByPhotoIds(final List<Long> photoIds) {
    // Wraps the superclass implementation in one transaction, so all of its writes commit together
    // or roll back together if it throws.
    __db.beginTransaction();
    try {
      super.markUploadsAsNonForcedByPhotoIds(photoIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Flags as forced the uploads of every photo whose status matches, including NULL status when
   * status is null. Photo statuses are not changed.
   */
  @Override
  public void markUploadsAsPendingByStatus(final String status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkUploadsAsPendingByStatus.acquire();
    int _argIndex = 1;
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    // The statement is bound before the transaction begins, and it is released after the
    // transaction ends even on failure.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkUploadsAsPendingByStatus.release(_stmt);
    }
  }

  @Override
  public void markUploadsNonForcedByPhotoIds(final List<Long> photoIds) {
    // Same transaction wrapper as above, around the superclass's version of this method.
    __db.beginTransaction();
    try {
      super.markUploadsNonForcedByPhotoIds(photoIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Re-points one photo_attr at its preferred local file, or leaves it unchanged when the attr has
   * no files. The one id fills all five placeholders.
   */
  @Override
  public void reassignPhotoAttrToFile(final long attrId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfReassignPhotoAttrToFile.acquire();
    // Indexes 1 to 3 feed the three subqueries, 4 the attr_autoid match and 5 the EXISTS guard. A
    // statement that reuses one value still needs a separate bind for each ?.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, attrId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, attrId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, attrId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, attrId);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, attrId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfReassignPhotoAttrToFile.release(_stmt);
    }
  }

  /**
   * Moves every PERMANENT_ERROR photo back to PENDING in one statement. It shares its compiled
   * statement with markAllErroneousItemsAsPending.
   */
  @Override
  public void resetAllPermanentErroneousItemsToPending() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetAllPermanentErroneousItemsToPending.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetAllPermanentErroneousItemsToPending.release(_stmt);
    }
  }

  @Override
  public void resetAllUploadingItemsToInterrupted() {
    // Runs the superclass logic as a single transaction, so a failure midway leaves no photo
    // partly reset.
    __db.beginTransaction();
    try {
      super.resetAllUploadingItemsToInterrupted();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates a whole local_file row by key. It returns 1 when the row existed and 0 when it did
   * not.
   */
  @Override
  public int updateLocalFile(final LocalFileEntity file) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // _total starts at 0 and adds the adapter's changed-row count, so a missing row returns 0
      // instead of throwing.
      _total += __updateAdapterOfLocalFileEntity.handle(file);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Full-row photo update that returns the number of rows changed, 0 when the key is absent.
   */
  @Override
  public int updatePhoto(final PhotoMasterEntity photo) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += __updateAdapterOfPhotoMasterEntity.handle(photo);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Full-row photo_attr update, with the same 0 or 1 return.
   */
  @Override
  public int updatePhotoAttr(final PhotoAttrEntity attr) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += __updateAdapterOfPhotoAttrEntity.handle(attr);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Writes one upload's progress without any range check, so the value is stored exactly as given.
   * Each call commits and wakes the streams that observe upload.
   */
  @Override
  public void updateProgress(final long uploadId, final float progress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgress.acquire();
    int _argIndex = 1;
    // Progress is the first placeholder and uploadId the second, matching the SET-then-WHERE order
    // of the SQL.
    _stmt.bindDouble(_argIndex, progress);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, uploadId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateProgress.release(_stmt);
    }
  }

  /**
   * Stores the retry counter and the next attempt time together for one upload row, in one
   * transaction.
   */
  @Override
  public void updateRetryCount(final long id, final int retryCount, final long nextRetryAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRetryCount.acquire();
    int _argIndex = 1;
    // Bound in SQL order: retryCount at 1, nextRetryAt at 2, id at 3. The method parameters list
    // id first, so this order differs from the signature.
    _stmt.bindLong(_argIndex, retryCount);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, nextRetryAt);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateRetryCount.release(_stmt);
    }
  }

  /**
   * Sets one photo's upload_status. A null status is allowed and stores NULL.
   */
  @Override
  public void updateStatus(final long photoId, final String status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    int _argIndex = 1;
    // The status is bound first, and photoId after it at index 2.
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, photoId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  /**
   * Rewrites the whole upload row and discards the changed-row count, so callers cannot tell
   * whether the key existed.
   */
  @Override
  public void updateUpload(final UploadEntity upload) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfUploadEntity.handle(upload);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Loads one photo by id together with its attr and upload rows, whatever its status or is_forced
   * flag. Only the is_deleted = 0 filter applies. Returns null when the photo is missing or
   * deleted.
   */
  @Override
  public UploaderMetaDto getCompositeItemOfStatusForced(final long photoId) {
    // Both joins are plain LEFT JOINs with no filters on attr or upload, so either part of the
    // result may be null. The ORDER BY only matters when the photo has several upload rows.
    final String _sql = "SELECT photo_master.*, photo_attr.*, upload.*\n"
            + "        FROM photo_master\n"
            + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "            LEFT JOIN upload ON photo_master.photo_autoid = upload.photo_id\n"
            + "        WHERE photo_master.photo_autoid = ?\n"
            + "            AND photo_master.is_deleted = 0\n"
            + "        ORDER BY\n"
            + "            upload.next_retry_at ASC,\n"
            + "            photo_master.created_orig_at DESC\n"
            + "        ";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // The photo id is the only parameter.
    _statement.bindLong(_argIndex, photoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhotoAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrIdP = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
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
      final int _cursorIndexOfBucketEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      final int _cursorIndexOfAutoId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_autoid");
      final int _cursorIndexOfPhotoId = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_id");
      final int _cursorIndexOfWorkerId = CursorUtil.getColumnIndexOrThrow(_cursor, "worker_id");
      final int _cursorIndexOfOperationId = CursorUtil.getColumnIndexOrThrow(_cursor, "operation_id");
      final int _cursorIndexOfProxyUploadId = CursorUtil.getColumnIndexOrThrow(_cursor, "proxy_upload_id");
      final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
      final int _cursorIndexOfNextRetryAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_retry_at");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final UploaderMetaDto _result;
      // Only the first joined row is mapped. With several upload rows, the one with the earliest
      // next_retry_at, or with no retry time at all, wins.
      if (_cursor.moveToFirst()) {
        final PhotoMasterEntity _tmpPhoto;
        if (_cursor.isNull(_cursorIndexOfPhotoAutoid) && _cursor.isNull(_cursorIndexOfAttrIdP) && _cursor.isNull(_cursorIndexOfBackendId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDeletedAt) && _cursor.isNull(_cursorIndexOfCreatedOrigAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfSelfUrl) && _cursor.isNull(_cursorIndexOfPreviewUrl) && _cursor.isNull(_cursorIndexOfThumbSmallUrl) && _cursor.isNull(_cursorIndexOfThumbMiddleUrl) && _cursor.isNull(_cursorIndexOfContentUrl) && _cursor.isNull(_cursorIndexOfClientCreatedAt) && _cursor.isNull(_cursorIndexOfClientModifiedAt) && _cursor.isNull(_cursorIndexOfBackendIsExist) && _cursor.isNull(_cursorIndexOfBackendTrashIsExist) && _cursor.isNull(_cursorIndexOfUploadStatus) && _cursor.isNull(_cursorIndexOfIsDeleted) && _cursor.isNull(_cursorIndexOfIsMyOwn)) {
          _tmpPhoto = null;
        } else {
          final long _tmpAutoId;
          _tmpAutoId = _cursor.getLong(_cursorIndexOfPhotoAutoid);
          final long _tmpAttrId;
          _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrIdP);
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
          _tmpPhoto = new PhotoMasterEntity(_tmpAutoId,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwn);
        }
        final PhotoAttrEntity _tmpAttr;
        if (_cursor.isNull(_cursorIndexOfAutoId) && _cursor.isNull(_cursorIndexOfFileId) && _cursor.isNull(_cursorIndexOfFilePath) && _cursor.isNull(_cursorIndexOfFileLocalId) && _cursor.isNull(_cursorIndexOfMediaType) && _cursor.isNull(_cursorIndexOfMimeType) && _cursor.isNull(_cursorIndexOfWidth) && _cursor.isNull(_cursorIndexOfHeight) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfSize) && _cursor.isNull(_cursorIndexOfChecksum) && _cursor.isNull(_cursorIndexOfBucketEnabled)) {
          _tmpAttr = null;
        } else {
          final long _tmpAutoId_1;
          _tmpAutoId_1 = _cursor.getLong(_cursorIndexOfAutoId);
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
          final boolean _tmpBucketEnabled;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfBucketEnabled);
          _tmpBucketEnabled = _tmp_4 != 0;
          _tmpAttr = new PhotoAttrEntity(_tmpAutoId_1,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpBucketEnabled);
        }
        final UploadEntity _tmpUpload;
        if (_cursor.isNull(_cursorIndexOfAutoId_1) && _cursor.isNull(_cursorIndexOfPhotoId) && _cursor.isNull(_cursorIndexOfWorkerId) && _cursor.isNull(_cursorIndexOfOperationId) && _cursor.isNull(_cursorIndexOfProxyUploadId) && _cursor.isNull(_cursorIndexOfIsForced) && _cursor.isNull(_cursorIndexOfRetryCount) && _cursor.isNull(_cursorIndexOfNextRetryAt) && _cursor.isNull(_cursorIndexOfProgress)) {
          _tmpUpload = null;
        } else {
          final long _tmpAutoId_2;
          _tmpAutoId_2 = _cursor.getLong(_cursorIndexOfAutoId_1);
          final long _tmpPhotoId;
          _tmpPhotoId = _cursor.getLong(_cursorIndexOfPhotoId);
          final String _tmpWorkerId;
          if (_cursor.isNull(_cursorIndexOfWorkerId)) {
            _tmpWorkerId = null;
          } else {
            _tmpWorkerId = _cursor.getString(_cursorIndexOfWorkerId);
          }
          final String _tmpOperationId;
          if (_cursor.isNull(_cursorIndexOfOperationId)) {
            _tmpOperationId = null;
          } else {
            _tmpOperationId = _cursor.getString(_cursorIndexOfOperationId);
          }
          final String _tmpProxyUploadId;
          if (_cursor.isNull(_cursorIndexOfProxyUploadId)) {
            _tmpProxyUploadId = null;
          } else {
            _tmpProxyUploadId = _cursor.getString(_cursorIndexOfProxyUploadId);
          }
          final boolean _tmpIsForced;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfIsForced);
          _tmpIsForced = _tmp_5 != 0;
          final int _tmpRetryCount;
          _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
          final long _tmpNextRetryAt;
          _tmpNextRetryAt = _cursor.getLong(_cursorIndexOfNextRetryAt);
          final float _tmpProgress;
          _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
          _tmpUpload = new UploadEntity(_tmpAutoId_2,_tmpPhotoId,_tmpWorkerId,_tmpOperationId,_tmpProxyUploadId,_tmpIsForced,_tmpRetryCount,_tmpNextRetryAt,_tmpProgress);
        }
        // Both attr and upload in the DTO can be null here, unlike in the status-based lookups,
        // which filter out missing attr rows.
        _result = new UploaderMetaDto(_tmpPhoto,_tmpAttr,_tmpUpload);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
