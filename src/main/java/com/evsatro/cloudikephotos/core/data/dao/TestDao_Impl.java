/*
 * Reads and writes a local SQLite photo catalogue through Room, over the tables bucket,
 * local_file, photo_attr, photo_master, album, album_search_result and photo_search_result. Each
 * read method follows the same path: it acquires a pooled RoomSQLiteQuery, checks that no
 * suspending transaction is in progress, runs the SQL on the shared RoomDatabase, and turns every
 * cursor row into an entity or a TimelineItemDto. It then closes the cursor and releases the
 * statement in a finally block. The only write path is a single insertion adapter for photo_master
 * rows, wrapped in an explicit transaction by the two insert methods. The RoomDatabase handle,
 * shared by the adapter and every query and insert method, is the only state the class keeps.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.EntityInsertionAdapter;

import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.SearchResultAlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity;
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Fills in each abstract TestDao query with hand-mapped cursor reads and a prepared INSERT
 * statement, so nothing here depends on reflection. A column added to an entity must be added both
 * to the SELECT mapping and, for photo_master, to the insert SQL and bind indexes.
 */
public final class TestDao_Impl extends TestDao {
  /**
   * Database every method runs against. The insertion adapter is built from the same instance, so
   * inserts and reads share one connection pool and transaction state.
   */
  private final RoomDatabase __db;

  /**
   * Created once in the constructor and reused by both insert methods. It compiles the INSERT OR
   * REPLACE statement and calls bind for each entity.
   */
  private final EntityInsertionAdapter<PhotoMasterEntity> __insertionAdapterOfPhotoMasterEntity;

  /**
   * Only wires the database into the fields. No query runs until a DAO method is called.
   */
  public TestDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter that supplies the SQL and the bind logic. The placeholder order in
    // createQuery and the indexes used in bind must stay in step.
    this.__insertionAdapterOfPhotoMasterEntity = new EntityInsertionAdapter<PhotoMasterEntity>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a conflicting row be deleted and replaced rather than raising an
        // error. nullif(?, 0) turns an auto id of 0 into NULL, so an entity with autoId 0 is
        // written with a NULL key while autoId 7 is written as 7. The 21 listed columns map one to
        // one, in order, to bind indexes 1 to 21.
        return "INSERT OR REPLACE INTO `photo_master` (`photo_autoid`,`attr_id_p`,`backend_id`,`user_id`,`created_at`,`updated_at`,`deleted_at`,`created_orig_at`,`description`,`self_url`,`preview_url`,`small_url`,`middle_url`,`content_url`,`client_created_at`,`client_modified_at`,`backend_is_exist`,`backend_trash_is_exist`,`upload_status`,`is_deleted`,`is_my_own_photo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final PhotoMasterEntity entity) {
        // Index 1 feeds the nullif placeholder, so the value 0 here has the special meaning
        // described above.
        statement.bindLong(1, entity.getAutoId());
        // Attribute id is a primitive, so it is always bound as a number and never as NULL.
        statement.bindLong(2, entity.getAttrId());
        // Nullable wrapper or String fields are checked first so that a missing value is stored as
        // SQL NULL. The same pattern repeats for every nullable column below.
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
        // The original creation time is a primitive long and is bound without a null check. The
        // timeline queries later read it back as a non-null long as well.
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
        // Client timestamps are optional and round-trip as NULL. getAllPhotos reads them back as
        // nullable Long.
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
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false. The
        // read methods turn any nonzero value back into true.
        final int _tmp = entity.getBackendIsExist() ? 1 : 0;
        statement.bindLong(17, _tmp);
        final int _tmp_1 = entity.getBackendTrashIsExist() ? 1 : 0;
        statement.bindLong(18, _tmp_1);
        // Upload status is stored as text. A null status becomes SQL NULL and is read back as
        // null.
        if (entity.getUploadStatus() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getUploadStatus());
        }
        // Indexes 20 and 21 are the last two placeholders: is_deleted and is_my_own_photo. Adding
        // a column means adding a placeholder and shifting nothing before it.
        final int _tmp_2 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(20, _tmp_2);
        final int _tmp_3 = entity.isMyOwn() ? 1 : 0;
        statement.bindLong(21, _tmp_3);
      }
    };
  }

  /**
   * Reports an empty list because every column in these queries is bound or read directly as a
   * number or a string. No custom type conversion is involved.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Returns every bucket row as a BucketEntity. The SQL has no ORDER BY, so callers must not rely
   * on row order.
   */
  @Override
  public List<BucketEntity> getAllBuckets() {
    final String _sql = "SELECT * FROM bucket";
    // Zero arguments are declared because the SQL has no placeholders. The statement comes from a
    // shared pool and must be released after use.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Checks that no suspending transaction is open before this blocking read runs on the calling
    // thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are resolved by name once, before the loop. getColumnIndexOrThrow fails
      // immediately if a column such as bucket_id is renamed or dropped in the schema, rather than
      // reading wrong data.
      final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      // The list is sized from the cursor's row count, so for example 12 buckets allocate room for
      // 12 entries up front.
      final List<BucketEntity> _result = new ArrayList<BucketEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BucketEntity _item;
        final String _tmpBucketId;
        // isNull is checked before getString so that a SQL NULL becomes a Java null instead of
        // depending on what the cursor returns for a NULL cell.
        if (_cursor.isNull(_cursorIndexOfBucketId)) {
          _tmpBucketId = null;
        } else {
          _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final boolean _tmpIsEnabled;
        final int _tmp;
        // Flags are read as integers and mapped so that 0 means false and any other value means
        // true. A stored 1 from the insert path therefore reads as true.
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp != 0;
        final boolean _tmpIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp_1 != 0;
        // Constructor arguments are positional and must follow the BucketEntity parameter order:
        // id, path, name, enabled, exist.
        _item = new BucketEntity(_tmpBucketId,_tmpPath,_tmpName,_tmpIsEnabled,_tmpIsExist);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // After release the statement belongs to the pool again and must not be touched. That is why
      // it is the very last step.
      _statement.release();
    }
  }

  /**
   * Counts local_file rows without loading them, unlike getAllLocalFiles, which materialises every
   * row.
   */
  @Override
  public int getAllLocalFileCount() {
    final String _sql = "SELECT COUNT(*) FROM local_file";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // COUNT(*) yields exactly one row, read from column 0. The fallback to 0 covers a cursor
      // that has no first row. With 5 files the result is 5, and with an empty table it is 0.
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp;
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
   * Maps every local_file row to a LocalFileEntity. The row order is whatever SQLite returns,
   * since the query has no ORDER BY.
   */
  @Override
  public List<LocalFileEntity> getAllLocalFiles() {
    final String _sql = "SELECT * FROM local_file";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfFileAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "file_autoid");
      // The table's column names carry an _f suffix, for example attr_id_f and bucket_id_f. The
      // lookups must use those exact names, not the entity property names.
      final int _cursorIndexOfAttrId = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_f");
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id_f");
      final int _cursorIndexOfTakenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "taken_at");
      final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "added_at");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
      final int _cursorIndexOfIsBucketEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_f");
      final List<LocalFileEntity> _result = new ArrayList<LocalFileEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocalFileEntity _item;
        final long _tmpFileAutoid;
        // Ids and the three timestamps are read as primitive longs with no null check. Only path
        // and bucket id are treated as nullable.
        _tmpFileAutoid = _cursor.getLong(_cursorIndexOfFileAutoid);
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
        // A NULL bucket id stays null in the entity, so a local file can be represented without a
        // bucket.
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
        // is_bucket_enabled_f is decoded with the same 0 and nonzero rule as the other flags.
        _tmp = _cursor.getInt(_cursorIndexOfIsBucketEnabled);
        _tmpIsBucketEnabled = _tmp != 0;
        // Nine positional arguments, in the LocalFileEntity constructor order: auto id, attr id,
        // local id, path, bucket id, taken, added, modified, bucket-enabled flag.
        _item = new LocalFileEntity(_tmpFileAutoid,_tmpAttrId,_tmpLocalId,_tmpPath,_tmpBucketId,_tmpTakenAt,_tmpAddedAt,_tmpModifiedAt,_tmpIsBucketEnabled);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Maps every photo_attr row to a PhotoAttrEntity, with no ordering applied.
   */
  @Override
  public List<PhotoAttrEntity> getAllPhotoAttrs() {
    final String _sql = "SELECT * FROM photo_attr";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAttrAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
      // file_id is read as a primitive while file_local_id is read as a nullable Long. Only the
      // latter can come back as null.
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfFileLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_local_id");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      // Longitude and latitude are read as doubles with no null check, unlike the text columns.
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      // Size is read as a primitive long. The checksum text column is the only nullable field
      // after it.
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      // The flag column here uses the _a suffix, matching this table's naming scheme rather than
      // the _f used in local_file.
      final int _cursorIndexOfIsBucketEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      final List<PhotoAttrEntity> _result = new ArrayList<PhotoAttrEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PhotoAttrEntity _item;
        final long _tmpAttrAutoid;
        _tmpAttrAutoid = _cursor.getLong(_cursorIndexOfAttrAutoid);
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
        // Thirteen positional constructor arguments. Swapping two of the same type, such as width
        // and height or longitude and latitude, would compile but corrupt the data.
        _item = new PhotoAttrEntity(_tmpAttrAutoid,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads back every photo_master row with the same 21 columns the insertion adapter writes, so a
   * row inserted through insertPhotoMaster round-trips field for field.
   */
  @Override
  public List<PhotoMasterEntity> getAllPhotos() {
    final String _sql = "SELECT * FROM photo_master";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Each name here must match a column in the adapter's INSERT list. For example small_url and
      // middle_url feed the entity's thumbSmallUrl and thumbMiddleUrl.
      final int _cursorIndexOfPhotoAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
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
      final List<PhotoMasterEntity> _result = new ArrayList<PhotoMasterEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PhotoMasterEntity _item;
        final long _tmpPhotoAutoid;
        _tmpPhotoAutoid = _cursor.getLong(_cursorIndexOfPhotoAutoid);
        final long _tmpAttrId;
        _tmpAttrId = _cursor.getLong(_cursorIndexOfAttrId);
        final String _tmpBackendId;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
        }
        // User id and the created, updated and deleted timestamps are nullable Long values,
        // mirroring the null checks in bind. createdOrigAt below stays primitive.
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
        // The four flags are each decoded from an integer. The temporaries _tmp to _tmp_3 follow
        // the same column order as bind indexes 17, 18, 20 and 21.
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
        // Twenty-one positional arguments in the PhotoMasterEntity constructor order. Any change
        // to the entity's field order must be mirrored here and in bind.
        _item = new PhotoMasterEntity(_tmpPhotoAutoid,_tmpAttrId,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpThumbSmallUrl,_tmpThumbMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpBackendTrashIsExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the raw album_search_result rows, each holding only an album id. Use
   * getAllSearchResultFullAlbums to get the album details.
   */
  @Override
  public List<SearchResultAlbumEntity> getAllSearchResultAlbums() {
    final String _sql = "SELECT * FROM album_search_result";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final List<SearchResultAlbumEntity> _result = new ArrayList<SearchResultAlbumEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SearchResultAlbumEntity _item;
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        // A NULL album_id is passed through as null rather than skipped, so the list size always
        // equals the table's row count.
        _item = new SearchResultAlbumEntity(_tmpAlbumId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Resolves each stored search result to its full album row. Because of the INNER JOIN, results
   * whose album_id has no matching album are dropped. An album id listed twice in
   * album_search_result yields the album twice.
   */
  @Override
  public List<AlbumEntity> getAllSearchResultFullAlbums() {
    // SELECT album.* returns only album columns, so the name lookups below refer to the album
    // table's schema and not to album_search_result.
    final String _sql = "SELECT album.*\n" + "        FROM album_search_result\n" + "            INNER JOIN album ON album_search_result.album_id = album.album_id\n" + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfAlbumCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_created_at");
      final int _cursorIndexOfAlbumUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_updated_at");
      final int _cursorIndexOfAlbumDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description");
      final int _cursorIndexOfAlbumType = CursorUtil.getColumnIndexOrThrow(_cursor, "album_type");
      final int _cursorIndexOfSmartAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "smart_algorithm");
      // The photo count and first and last photo times are read as primitives, while the many link
      // columns below are nullable strings.
      final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count");
      final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_photo_created_at");
      final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_photo_created_at");
      final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_hash");
      final int _cursorIndexOfSharedEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_edit");
      final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_link");
      final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
      final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "share_link");
      final int _cursorIndexOfSetShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "set_share_link");
      final int _cursorIndexOfItemsLink = CursorUtil.getColumnIndexOrThrow(_cursor, "items_link");
      final int _cursorIndexOfOperationsLink = CursorUtil.getColumnIndexOrThrow(_cursor, "operations_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own");
      final List<AlbumEntity> _result = new ArrayList<AlbumEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AlbumEntity _item;
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        final long _tmpAlbumCreatedAt;
        _tmpAlbumCreatedAt = _cursor.getLong(_cursorIndexOfAlbumCreatedAt);
        final long _tmpAlbumUpdatedAt;
        _tmpAlbumUpdatedAt = _cursor.getLong(_cursorIndexOfAlbumUpdatedAt);
        final String _tmpAlbumDescription;
        if (_cursor.isNull(_cursorIndexOfAlbumDescription)) {
          _tmpAlbumDescription = null;
        } else {
          _tmpAlbumDescription = _cursor.getString(_cursorIndexOfAlbumDescription);
        }
        final String _tmpAlbumType;
        if (_cursor.isNull(_cursorIndexOfAlbumType)) {
          _tmpAlbumType = null;
        } else {
          _tmpAlbumType = _cursor.getString(_cursorIndexOfAlbumType);
        }
        final String _tmpSmartAlgorithm;
        if (_cursor.isNull(_cursorIndexOfSmartAlgorithm)) {
          _tmpSmartAlgorithm = null;
        } else {
          _tmpSmartAlgorithm = _cursor.getString(_cursorIndexOfSmartAlgorithm);
        }
        final int _tmpPhotoCount;
        _tmpPhotoCount = _cursor.getInt(_cursorIndexOfPhotoCount);
        final long _tmpFirstPhotoCreatedAt;
        _tmpFirstPhotoCreatedAt = _cursor.getLong(_cursorIndexOfFirstPhotoCreatedAt);
        final long _tmpLastPhotoCreatedAt;
        _tmpLastPhotoCreatedAt = _cursor.getLong(_cursorIndexOfLastPhotoCreatedAt);
        final String _tmpSharedHash;
        if (_cursor.isNull(_cursorIndexOfSharedHash)) {
          _tmpSharedHash = null;
        } else {
          _tmpSharedHash = _cursor.getString(_cursorIndexOfSharedHash);
        }
        final boolean _tmpSharedEdit;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSharedEdit);
        // shared_edit is a stored flag, so 0 becomes false and any nonzero value becomes true.
        _tmpSharedEdit = _tmp != 0;
        final String _tmpSharedLink;
        if (_cursor.isNull(_cursorIndexOfSharedLink)) {
          _tmpSharedLink = null;
        } else {
          _tmpSharedLink = _cursor.getString(_cursorIndexOfSharedLink);
        }
        final String _tmpSelfLink;
        if (_cursor.isNull(_cursorIndexOfSelfLink)) {
          _tmpSelfLink = null;
        } else {
          _tmpSelfLink = _cursor.getString(_cursorIndexOfSelfLink);
        }
        final String _tmpShareLink;
        if (_cursor.isNull(_cursorIndexOfShareLink)) {
          _tmpShareLink = null;
        } else {
          _tmpShareLink = _cursor.getString(_cursorIndexOfShareLink);
        }
        final String _tmpSetShareLink;
        if (_cursor.isNull(_cursorIndexOfSetShareLink)) {
          _tmpSetShareLink = null;
        } else {
          _tmpSetShareLink = _cursor.getString(_cursorIndexOfSetShareLink);
        }
        final String _tmpItemsLink;
        if (_cursor.isNull(_cursorIndexOfItemsLink)) {
          _tmpItemsLink = null;
        } else {
          _tmpItemsLink = _cursor.getString(_cursorIndexOfItemsLink);
        }
        final String _tmpOperationsLink;
        if (_cursor.isNull(_cursorIndexOfOperationsLink)) {
          _tmpOperationsLink = null;
        } else {
          _tmpOperationsLink = _cursor.getString(_cursorIndexOfOperationsLink);
        }
        final boolean _tmpIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp_1 != 0;
        final boolean _tmpIsMyOwn;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsMyOwn);
        _tmpIsMyOwn = _tmp_2 != 0;
        // Nineteen positional arguments. The three link strings self, share and set-share sit next
        // to each other and are easy to misorder when editing.
        _item = new AlbumEntity(_tmpAlbumId,_tmpAlbumCreatedAt,_tmpAlbumUpdatedAt,_tmpAlbumDescription,_tmpAlbumType,_tmpSmartAlgorithm,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpSharedEdit,_tmpSharedLink,_tmpSelfLink,_tmpShareLink,_tmpSetShareLink,_tmpItemsLink,_tmpOperationsLink,_tmpIsExist,_tmpIsMyOwn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the raw photo_search_result rows: backend id, original creation time and cover flag.
   * It does not join to photo_master.
   */
  @Override
  public List<SearchResultPhotoEntity> getAllSearchResultPhotos() {
    final String _sql = "SELECT * FROM photo_search_result";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfCreatedOrigAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfIsCover = CursorUtil.getColumnIndexOrThrow(_cursor, "is_cover");
      final List<SearchResultPhotoEntity> _result = new ArrayList<SearchResultPhotoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SearchResultPhotoEntity _item;
        final String _tmpBackendId;
        if (_cursor.isNull(_cursorIndexOfBackendId)) {
          _tmpBackendId = null;
        } else {
          _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
        }
        final long _tmpCreatedOrigAt;
        _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
        final boolean _tmpIsCover;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCover);
        // is_cover is decoded with the usual rule, so 1 means this result is marked as a cover and
        // 0 means it is not.
        _tmpIsCover = _tmp != 0;
        _item = new SearchResultPhotoEntity(_tmpBackendId,_tmpCreatedOrigAt,_tmpIsCover);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Builds timeline items for search results only. A result row survives only if its backend_id
   * matches a photo_master row and that photo's attr_id_p matches a photo_attr row. Missing either
   * link drops the result. Rows come out newest first by created_orig_at.
   */
  @Override
  public List<TimelineItemDto> getAllSearchResultTimelineItems() {
    // backend_id and created_orig_at are qualified with photo_search_result because photo_master
    // has columns of the same names. An unqualified reference would be ambiguous. For creation
    // times 300, 100 and 200, the output order is 300, 200, 100.
    final String _sql = "\n" + "        SELECT\n" + "            photo_autoid,\n" + "            is_my_own_photo,\n" + "            photo_search_result.backend_id,\n" + "            user_id,\n" + "            photo_search_result.created_orig_at,\n" + "            updated_at,\n" + "            description,\n" + "            media_type,\n" + "            width,\n" + "            height,\n" + "            self_url,\n" + "            preview_url,\n" + "            small_url,\n" + "            middle_url,\n" + "            content_url,\n" + "            size,\n" + "            checksum,\n" + "            file_path,\n" + "            file_local_id,\n" + "            upload_status\n" + "        FROM photo_search_result\n" + "            INNER JOIN photo_master ON photo_search_result.backend_id = photo_master.backend_id\n" + "            INNER JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n" + "        ORDER BY photo_master.created_orig_at DESC \n    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // No column lookup by name happens here. Values are read by position 0 to 19, so the SELECT
      // list order is part of the contract and must match the reads below.
      final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TimelineItemDto _item;
        final long _tmpPhotoId;
        // Position 0 is photo_autoid, stored as the DTO's photo id.
        _tmpPhotoId = _cursor.getLong(0);
        final boolean _tmpIsMyOwnPhoto;
        final int _tmp;
        // Position 1 is is_my_own_photo, decoded as 0 for false and nonzero for true.
        _tmp = _cursor.getInt(1);
        _tmpIsMyOwnPhoto = _tmp != 0;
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
        // Position 4 is created_orig_at, read as a primitive with no null check, matching how
        // photo_master stores it.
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
        // Positions 8 and 9 come from photo_attr. The inner join guarantees a matching attribute
        // row exists for every result here.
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
        // Position 15 is the file size, read as a primitive long.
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
        // Position 18, file_local_id, stays nullable as in getAllPhotoAttrs.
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
        // Twenty positional arguments, the same mapping used by getAllTimelineItems. Both methods
        // build TimelineItemDto from an identical column order.
        _item = new TimelineItemDto(_tmpPhotoId,_tmpIsMyOwnPhoto,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Builds a timeline item for every photo_master row. The LEFT JOIN keeps photos with no matching
   * photo_attr row, and in that case the attribute columns such as media_type, file_path and
   * checksum read as NULL and map to null. There is no ORDER BY, so the result order is not fixed
   * by the query.
   */
  @Override
  public List<TimelineItemDto> getAllTimelineItems() {
    // Column names are unqualified here. The SELECT list order again defines the read positions 0
    // to 19 below, so reordering the list requires reordering the reads.
    final String _sql = "\n" + "        SELECT\n" + "            photo_autoid,\n" + "            is_my_own_photo,\n" + "            backend_id,\n" + "            user_id,\n" + "            created_orig_at,\n" + "            updated_at,\n" + "            description,\n" + "            media_type,\n" + "            width,\n" + "            height,\n" + "            self_url,\n" + "            preview_url,\n" + "            small_url,\n" + "            middle_url,\n" + "            content_url,\n" + "            size,\n" + "            checksum,\n" + "            file_path,\n" + "            file_local_id,\n" + "            upload_status\n" + "        FROM photo_master\n" + "            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n" + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Sized from the row count, which equals the number of photo_master rows, or more if several
      // photo_attr rows share one attr_autoid.
      final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TimelineItemDto _item;
        final long _tmpPhotoId;
        // Position 0, photo_autoid, is always present because photo_master is the left side of the
        // join.
        _tmpPhotoId = _cursor.getLong(0);
        final boolean _tmpIsMyOwnPhoto;
        final int _tmp;
        _tmp = _cursor.getInt(1);
        _tmpIsMyOwnPhoto = _tmp != 0;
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
        // media_type comes from photo_attr. With no matching attribute row it is NULL, and the
        // isNull check yields null.
        if (_cursor.isNull(7)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(7);
        }
        final int _tmpWidth;
        // Width and height at positions 8 and 9 are read as primitive ints without an isNull
        // check.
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
        // Size at position 15 is read as a primitive long without an isNull check.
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
        // file_local_id at position 18 is null either when the attribute row stores NULL or when
        // the LEFT JOIN found no attribute row.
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
        // Same positional DTO construction as the search-result variant, so a change to
        // TimelineItemDto's constructor must be applied in both places.
        _item = new TimelineItemDto(_tmpPhotoId,_tmpIsMyOwnPhoto,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Writes one photo_master row inside its own transaction. Because of INSERT OR REPLACE, a photo
   * whose key matches an existing row replaces that row.
   */
  @Override
  public void insertPhotoMaster(final PhotoMasterEntity photo) {
    __db.assertNotSuspendingTransaction();
    // An explicit transaction groups the statement so that a failure inside the adapter leaves no
    // partial write.
    __db.beginTransaction();
    try {
      // The adapter binds the entity through bind and executes the INSERT OR REPLACE statement.
      __insertionAdapterOfPhotoMasterEntity.insert(photo);
      // Marked successful only if insert returned normally. If insert throws, this line is skipped
      // and endTransaction rolls the work back.
      __db.setTransactionSuccessful();
    } finally {
      // Always ends the transaction, committing if it was marked successful and rolling back
      // otherwise. The thread's transaction state is therefore never left open.
      __db.endTransaction();
    }
  }

  /**
   * Writes every photo in the list inside one transaction, so either all rows are stored or, if
   * any insert throws, none are. An empty list commits an empty transaction.
   */
  @Override
  public void insertPhotoMasterList(final List<PhotoMasterEntity> photos) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter runs the same prepared statement once per entity, in list order. Two entries
      // with the same key leave the later one in the table because each replaces the one before.
      __insertionAdapterOfPhotoMasterEntity.insert(photos);
      // Reached only after every entity in the list has been inserted. One failing element
      // prevents the commit for the whole batch.
      __db.setTransactionSuccessful();
    } finally {
      // Ends the batch transaction on every path, committing when it was marked successful and
      // rolling back otherwise.
      __db.endTransaction();
    }
  }
}
