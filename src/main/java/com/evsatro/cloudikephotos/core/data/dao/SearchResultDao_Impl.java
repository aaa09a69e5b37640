/*
 * Implements the search-result data access object on Room. Two staging tables, photo_search_result
 * and album_search_result, are filled by insert-or-ignore adapters, emptied by shared delete
 * statements, and read back through paging sources and RxJava observables that join them with
 * photo_master, photo_attr, album, photo_to_album and shared_link. Album pages are assembled in
 * layers: convertRows gathers album ids, a loader fetches their photo_to_album rows, that loader
 * loads photo_master rows, and that one loads photo_attr rows, each filling a map handed in by its
 * caller. Every loader splits an oversized key set into batches and recurses on each batch. Every
 * write runs inside a transaction on the one RoomDatabase instance held by the class.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import java.util.Map;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.util.StringUtil;
import androidx.paging.PagingSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetPagingSource;

import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.SearchResultAlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity;
import com.evsatro.cloudikephotos.core.data.entity.SharedLinkEntity;
import com.evsatro.cloudikephotos.core.data.internaldto.AlbumKitDto;
import com.evsatro.cloudikephotos.core.data.internaldto.MonthSectionDto;
import com.evsatro.cloudikephotos.core.data.internaldto.PhotoToAlbumDto;
import com.evsatro.cloudikephotos.core.data.internaldto.PhotoWithAttributeDto;
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Observable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SearchResultDao_Impl extends SearchResultDao {
  // Database that every query, compiled statement and transaction in this class runs against; it
  // is also passed to each adapter and shared statement built in the constructor.
  private final RoomDatabase __db;

  // Inserts photo search rows; because the SQL is INSERT OR IGNORE, a row that conflicts with an
  // existing key or unique constraint is skipped instead of aborting the whole batch.
  private final EntityInsertionAdapter<SearchResultPhotoEntity> __insertionAdapterOfSearchResultPhotoEntity;

  // Inserts album search rows with the same ignore-on-conflict rule, writing only the album_id
  // column.
  private final EntityInsertionAdapter<SearchResultAlbumEntity> __insertionAdapterOfSearchResultAlbumEntity;

  // Reusable compiled statement that empties photo_search_result; each caller acquires it and must
  // release it afterwards so later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPhotos;

  // Reusable compiled statement that empties album_search_result, acquired and released the same
  // way as the photo one.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllAlbums;

  // Builds the adapters and shared statements once per DAO; each holds its SQL as text and Room
  // compiles it the first time the statement is acquired.
  public SearchResultDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSearchResultPhotoEntity = new EntityInsertionAdapter<SearchResultPhotoEntity>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes the bind positions used below: 1 is backend_id, 2 is
        // created_orig_at, 3 is is_cover.
        return "INSERT OR IGNORE INTO `photo_search_result` (`backend_id`,`created_orig_at`,`is_cover`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SearchResultPhotoEntity entity) {
        // A null backend id is bound as SQL NULL instead of calling bindString, which takes no
        // null.
        if (entity.getBackendId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getBackendId());
        }
        // created_orig_at is a primitive long on the entity, so it is bound directly with no null
        // branch.
        statement.bindLong(2, entity.getCreatedOrigAt());
        final int _tmp;
        // SQLite has no boolean type, so the cover flag is stored as 1 for true and 0 for false;
        // the readers in this class turn any nonzero value back into true.
        _tmp = entity.isCover() ? 1 : 0;
        statement.bindLong(3, _tmp);
      }
    };
    this.__insertionAdapterOfSearchResultAlbumEntity = new EntityInsertionAdapter<SearchResultAlbumEntity>(__db) {
      @Override
      public String createQuery() {
        // The single album_id column is filled from the entity's getBackendId value.
        return "INSERT OR IGNORE INTO `album_search_result` (`album_id`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SearchResultAlbumEntity entity) {
        // Null ids are bound as SQL NULL, the same rule as for photos.
        if (entity.getBackendId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getBackendId());
        }
      }
    };
    this.__preparedStmtOfDeleteAllPhotos = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the photo staging table is removed.
        final String _query = "DELETE FROM photo_search_result";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllAlbums = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the album staging table is removed.
        final String _query = "DELETE FROM album_search_result";
        return _query;
      }
    };
  }

  // Loads photo_attr rows by attr_autoid into the given sparse array. Callers put each wanted id
  // with a null value; on return each id that has a row holds its PhotoAttrEntity, and ids with no
  // row keep null. An empty array returns at once without touching the database.
  private void __fetchRelationshipphotoAttrAscomEvsatroCloudikephotosCoreDataEntityPhotoAttrEntity(
      final LongSparseArray<PhotoAttrEntity> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for one query: load them in chunks of at most 999
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Each batch receives only keys; the recursive call fills it, and putAll copies its values
      // back over the caller's placeholders. Example: 2,100 keys give batches of 999, 999 and 102,
      // so three queries run.
      LongSparseArray<PhotoAttrEntity> _tmpInnerMap = new LongSparseArray<PhotoAttrEntity>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipphotoAttrAscomEvsatroCloudikephotosCoreDataEntityPhotoAttrEntity(_tmpInnerMap);
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<PhotoAttrEntity>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the last, partly filled batch; when the key count is an exact multiple of the batch
      // size this is skipped, since every batch was already sent inside the loop.
      if(_tmpIndex > 0) {
        __fetchRelationshipphotoAttrAscomEvsatroCloudikephotosCoreDataEntityPhotoAttrEntity(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The select list fixes the cursor positions read below: 0 is attr_autoid through 12 for
    // is_bucket_enabled_a.
    _stringBuilder.append("SELECT `attr_autoid`,`file_id`,`file_path`,`file_local_id`,`media_type`,`mime_type`,`width`,`height`,`longitude`,`latitude`,`size`,`checksum`,`is_bucket_enabled_a` FROM `photo_attr` WHERE `attr_autoid` IN (");
    final int _inputSize = _map.size();
    // One placeholder per key, so the argument count below always equals the number of keys bound.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the sparse array's index order, starting at parameter 1 as SQLite
    // requires.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // The cursor is read in a single forward pass, so no copy of it is requested.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "attr_autoid");
      // If the key column cannot be found the method returns with every value still null; the
      // finally block still closes the cursor.
      if (_itemKeyIndex == -1) {
        return;
      }
      while (_cursor.moveToNext()) {
        // The row's key is read through the looked-up index, then used to decide whether to build
        // an entity for it.
        final long _key = _cursor.getLong(_itemKeyIndex);
        // Only the requested keys are filled
        if (_map.containsKey(_key)) {
          final long _tmpAttrAutoid;
          _tmpAttrAutoid = _cursor.getLong(0);
          final long _tmpFileId;
          _tmpFileId = _cursor.getLong(1);
          final String _tmpFilePath;
          if (_cursor.isNull(2)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _cursor.getString(2);
          }
          final Long _tmpFileLocalId;
          if (_cursor.isNull(3)) {
            _tmpFileLocalId = null;
          } else {
            _tmpFileLocalId = _cursor.getLong(3);
          }
          final String _tmpMediaType;
          if (_cursor.isNull(4)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = _cursor.getString(4);
          }
          final String _tmpMimeType;
          if (_cursor.isNull(5)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(5);
          }
          final int _tmpWidth;
          _tmpWidth = _cursor.getInt(6);
          final int _tmpHeight;
          _tmpHeight = _cursor.getInt(7);
          final double _tmpLongitude;
          _tmpLongitude = _cursor.getDouble(8);
          final double _tmpLatitude;
          _tmpLatitude = _cursor.getDouble(9);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(10);
          final String _tmpChecksum;
          if (_cursor.isNull(11)) {
            _tmpChecksum = null;
          } else {
            _tmpChecksum = _cursor.getString(11);
          }
          final boolean _tmpIs_bucket_enabled_a;
          final int _tmp;
          _tmp = _cursor.getInt(12);
          // Any nonzero stored value becomes true, matching how the flags are written as 1 or 0.
          _tmpIs_bucket_enabled_a = _tmp != 0;
          final PhotoAttrEntity _item_1;
          _item_1 = new PhotoAttrEntity(_tmpAttrAutoid,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIs_bucket_enabled_a);
          // Replaces the null placeholder for this id with the built entity.
          _map.put(_key, _item_1);
        }
      }
    } finally {
      // Runs on every exit, including the early return when the key column is missing and any
      // exception while mapping rows.
      _cursor.close();
    }
  }

  // Loads photo_master rows by backend_id and pairs each with its photo_attr row. Callers put each
  // wanted backend id with a null value; afterwards each id found holds a PhotoWithAttributeDto,
  // while ids with no master row keep null.
  private void __fetchRelationshipphotoMasterAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoWithAttributeDto(
      final ArrayMap<String, PhotoWithAttributeDto> _map) {
    // Live key view of the caller's map; it drives both the placeholder count and the bind loop,
    // so both always agree.
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Too many keys for one query: load them in chunks of at most 999
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Batches carry only keys; after each recursive call putAll writes the filled pairs back
      // into the caller's map, exactly as in the attribute loader.
      ArrayMap<String, PhotoWithAttributeDto> _tmpInnerMap = new ArrayMap<String, PhotoWithAttributeDto>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipphotoMasterAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoWithAttributeDto(_tmpInnerMap);
          _map.putAll((Map<String, PhotoWithAttributeDto>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, PhotoWithAttributeDto>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipphotoMasterAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoWithAttributeDto(_tmpInnerMap);
        _map.putAll((Map<String, PhotoWithAttributeDto>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Select order fixes the positions read below, from photo_autoid at 0 to is_my_own_photo at
    // 20; attr_id_p sits at position 1.
    _stringBuilder.append("SELECT `photo_autoid`,`attr_id_p`,`backend_id`,`user_id`,`created_at`,`updated_at`,`deleted_at`,`created_orig_at`,`description`,`self_url`,`preview_url`,`small_url`,`middle_url`,`content_url`,`client_created_at`,`client_modified_at`,`backend_is_exist`,`backend_trash_is_exist`,`upload_status`,`is_deleted`,`is_my_own_photo` FROM `photo_master` WHERE `backend_id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the key view's iteration order; a null key binds SQL NULL, which equals no
    // backend_id, so it never matches a row.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The copy flag is set here, and the rows are walked twice with a rewind between the passes.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "backend_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Position 1 of the select list is attr_id_p, used first to gather attribute ids and later
      // to look each one up.
      final int _cursorIndexOfAttrIdP = 1;
      // Attribute ids collected from every row; an id shared by several photos is stored once, so
      // it is queried once.
      final LongSparseArray<PhotoAttrEntity> _collectionAttr = new LongSparseArray<>();
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_cursorIndexOfAttrIdP);
          _collectionAttr.put(_tmpKey, null);
      }
      // Rewinds to before the first row so the second loop starts again at row 0.
      _cursor.moveToPosition(-1);
      // Attributes must be loaded before the second pass so that the lookup further down can find
      // them for each photo.
      __fetchRelationshipphotoAttrAscomEvsatroCloudikephotosCoreDataEntityPhotoAttrEntity(_collectionAttr);
      while (_cursor.moveToNext()) {
        final String _key = _cursor.getString(_itemKeyIndex);
        // Rows whose backend_id was not asked for are skipped, leaving the caller's map unchanged
        // for them.
        if (_map.containsKey(_key)) {
          final PhotoMasterEntity _photo;
          final Long _tmpUserId;
          final Long _tmpCreatedAt;
          final Long _tmpUpdatedAt;
          final Long _tmpDeletedAt;
          final String _tmpDescription;
          final String _tmpSelfUrl;
          final String _tmpPreviewUrl;
          final String _tmpSmallUrl;
          final String _tmpMiddleUrl;
          final String _tmpContentUrl;
          final Long _tmpClientCreatedAt;
          final Long _tmpClientModifiedAt;
          final boolean _tmpBackend_is_exist;
          final boolean _tmpBackend_trash_is_exist;
          final String _tmpUploadStatus;
          final boolean _tmpIs_deleted;
          final boolean _tmpIs_my_own_photo;
          // Only when all 21 columns are NULL is the photo left null; if any column has a value
          // the entity is built from the row.
          if (_cursor.isNull(0) && _cursor.isNull(1) && _cursor.isNull(2) && _cursor.isNull(3) && _cursor.isNull(4) && _cursor.isNull(5) && _cursor.isNull(6) && _cursor.isNull(7) && _cursor.isNull(8) && _cursor.isNull(9) && _cursor.isNull(10) && _cursor.isNull(11) && _cursor.isNull(12) && _cursor.isNull(13) && _cursor.isNull(14) && _cursor.isNull(15) && _cursor.isNull(16) && _cursor.isNull(17) && _cursor.isNull(18) && _cursor.isNull(19) && _cursor.isNull(20)) {
            _photo = null;
          } else {
            final long _tmpPhotoAutoid;
            _tmpPhotoAutoid = _cursor.getLong(0);
            final long _tmpAttrIdP;
            _tmpAttrIdP = _cursor.getLong(1);
            final String _tmpBackendId;
            if (_cursor.isNull(2)) {
              _tmpBackendId = null;
            } else {
              _tmpBackendId = _cursor.getString(2);
            }
            if (_cursor.isNull(3)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getLong(3);
            }
            if (_cursor.isNull(4)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getLong(4);
            }
            if (_cursor.isNull(5)) {
              _tmpUpdatedAt = null;
            } else {
              _tmpUpdatedAt = _cursor.getLong(5);
            }
            if (_cursor.isNull(6)) {
              _tmpDeletedAt = null;
            } else {
              _tmpDeletedAt = _cursor.getLong(6);
            }
            final long _tmpCreatedOrigAt;
            _tmpCreatedOrigAt = _cursor.getLong(7);
            if (_cursor.isNull(8)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(8);
            }
            if (_cursor.isNull(9)) {
              _tmpSelfUrl = null;
            } else {
              _tmpSelfUrl = _cursor.getString(9);
            }
            if (_cursor.isNull(10)) {
              _tmpPreviewUrl = null;
            } else {
              _tmpPreviewUrl = _cursor.getString(10);
            }
            if (_cursor.isNull(11)) {
              _tmpSmallUrl = null;
            } else {
              _tmpSmallUrl = _cursor.getString(11);
            }
            if (_cursor.isNull(12)) {
              _tmpMiddleUrl = null;
            } else {
              _tmpMiddleUrl = _cursor.getString(12);
            }
            if (_cursor.isNull(13)) {
              _tmpContentUrl = null;
            } else {
              _tmpContentUrl = _cursor.getString(13);
            }
            if (_cursor.isNull(14)) {
              _tmpClientCreatedAt = null;
            } else {
              _tmpClientCreatedAt = _cursor.getLong(14);
            }
            if (_cursor.isNull(15)) {
              _tmpClientModifiedAt = null;
            } else {
              _tmpClientModifiedAt = _cursor.getLong(15);
            }
            // Flags stored as integers are read back as true for any nonzero value.
            final int _tmp;
            _tmp = _cursor.getInt(16);
            _tmpBackend_is_exist = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(17);
            _tmpBackend_trash_is_exist = _tmp_1 != 0;
            if (_cursor.isNull(18)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(18);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(19);
            _tmpIs_deleted = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(20);
            _tmpIs_my_own_photo = _tmp_3 != 0;
            _photo = new PhotoMasterEntity(_tmpPhotoAutoid,_tmpAttrIdP,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackend_is_exist,_tmpBackend_trash_is_exist,_tmpUploadStatus,_tmpIs_deleted,_tmpIs_my_own_photo);
          }
          // Null when no photo_attr row exists for this attr_id_p, so the pair can hold a photo
          // with no attribute.
          final PhotoAttrEntity _attr = _collectionAttr.get(_cursor.getLong(_cursorIndexOfAttrIdP), null);
          final PhotoWithAttributeDto _item_1;
          _item_1 = new PhotoWithAttributeDto(_photo,_attr);
          // Replaces the null placeholder with the paired photo and attribute.
          _map.put(_key, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads photo_to_album rows for the given album ids. Unlike the other loaders this one appends
  // to lists the caller already stored per key instead of replacing values, so each key must map
  // to a list; a key left with a null value gets no rows.
  private void __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(
      final ArrayMap<String, ArrayList<PhotoToAlbumDto>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Too many keys for one query: load them in chunks of at most 999; the lists are filled in place
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ArrayList<PhotoToAlbumDto>> _tmpInnerMap = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Batches store the caller's own list objects, so rows appended by the recursive call land
        // in the caller's lists directly and no putAll is needed.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // photo_id_r at position 0 is used to load the linked photos; album_id_r selects which caller
    // list each row joins.
    _stringBuilder.append("SELECT `photo_id_r`,`album_id_r`,`status`,`is_exist` FROM `photo_to_album` WHERE `album_id_r` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      // A null album id binds SQL NULL and so matches no link row.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, true);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "album_id_r");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfPhotoIdR = 0;
      // Photo backend ids collected from every link row, each set to a null placeholder for the
      // photo loader to fill.
      final ArrayMap<String, PhotoWithAttributeDto> _collectionPhoto = new ArrayMap<String, PhotoWithAttributeDto>();
      while (_cursor.moveToNext()) {
        final String _tmpKey = _cursor.getString(_cursorIndexOfPhotoIdR);
          _collectionPhoto.put(_tmpKey, null);
      }
      // Rewinds so the second loop can read every link row again from the start.
      _cursor.moveToPosition(-1);
      // Loads photos, and through that loader their attributes, before any link is built, so each
      // link can carry its photo.
      __fetchRelationshipphotoMasterAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoWithAttributeDto(_collectionPhoto);
      while (_cursor.moveToNext()) {
        // Looks up the list for this row's album; rows for albums not in the map, or mapped to
        // null, are skipped.
        final ArrayList<PhotoToAlbumDto> _tmpRelation = _map.getOrDefault(_cursor.getString(_itemKeyIndex), null);
        if (_tmpRelation != null) {
          final PhotoToAlbumEntity _pta;
          // Only when all four columns are NULL is the link entity left null.
          if (_cursor.isNull(0) && _cursor.isNull(1) && _cursor.isNull(2) && _cursor.isNull(3)) {
            _pta = null;
          } else {
            final String _photoId;
            if (_cursor.isNull(0)) {
              _photoId = null;
            } else {
              _photoId = _cursor.getString(0);
            }
            final String _albumId;
            if (_cursor.isNull(1)) {
              _albumId = null;
            } else {
              _albumId = _cursor.getString(1);
            }
            final String _status;
            if (_cursor.isNull(2)) {
              _status = null;
            } else {
              _status = _cursor.getString(2);
            }
            final boolean _isExist;
            final int _tmp;
            _tmp = _cursor.getInt(3);
            // is_exist is stored as an integer; any nonzero value reads as true.
            _isExist = _tmp != 0;
            _pta = new PhotoToAlbumEntity(_photoId,_albumId,_status,_isExist);
          }
          // Null when the linked photo has no photo_master row.
          final PhotoWithAttributeDto _photo = _collectionPhoto.getOrDefault(_cursor.getString(_cursorIndexOfPhotoIdR), null);
          final PhotoToAlbumDto _item_1 = new PhotoToAlbumDto(_pta,_photo);
          // One entry per link row, appended in cursor order, so an album with three link rows
          // gets three entries.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads shared_link rows by album_id; callers put each album id with a null value, and ids with
  // a row get a SharedLinkEntity while the rest keep null.
  private void __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(
      final ArrayMap<String, SharedLinkEntity> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Too many keys for one query: load them in chunks of at most 999
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Batches carry only keys and their filled values are copied back with putAll after each
      // recursive call.
      ArrayMap<String, SharedLinkEntity> _tmpInnerMap = new ArrayMap<String, SharedLinkEntity>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_tmpInnerMap);
          _map.putAll((Map<String, SharedLinkEntity>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, SharedLinkEntity>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_tmpInnerMap);
        _map.putAll((Map<String, SharedLinkEntity>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Select order fixes positions 0 to 10 read below, from album_id through is_my_own.
    _stringBuilder.append("SELECT `album_id`,`access_type`,`created_at`,`updated_at`,`expires`,`permission`,`collaborators_count`,`self_link`,`public_link`,`is_exist`,`is_my_own` FROM `shared_link` WHERE `album_id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Null ids bind SQL NULL, which matches no album_id.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // A single forward pass over the rows, so no cursor copy is requested.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "album_id");
      // With the key column missing the method returns and every value stays null.
      if (_itemKeyIndex == -1) {
        return;
      }
      while (_cursor.moveToNext()) {
        final String _key = _cursor.getString(_itemKeyIndex);
        // Rows for album ids that were not requested are skipped.
        if (_map.containsKey(_key)) {
          final String _tmpAlbumId;
          if (_cursor.isNull(0)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _cursor.getString(0);
          }
          final String _tmpAccessType;
          if (_cursor.isNull(1)) {
            _tmpAccessType = null;
          } else {
            _tmpAccessType = _cursor.getString(1);
          }
          final String _tmpCreated_at;
          if (_cursor.isNull(2)) {
            _tmpCreated_at = null;
          } else {
            _tmpCreated_at = _cursor.getString(2);
          }
          final String _tmpUpdated_at;
          if (_cursor.isNull(3)) {
            _tmpUpdated_at = null;
          } else {
            _tmpUpdated_at = _cursor.getString(3);
          }
          final String _tmpExpires;
          if (_cursor.isNull(4)) {
            _tmpExpires = null;
          } else {
            _tmpExpires = _cursor.getString(4);
          }
          final String _tmpPermission;
          if (_cursor.isNull(5)) {
            _tmpPermission = null;
          } else {
            _tmpPermission = _cursor.getString(5);
          }
          // collaborators_count is nullable and read into an Integer, so a NULL column stays null
          // instead of becoming 0.
          final Integer _tmpCollaborators_count;
          if (_cursor.isNull(6)) {
            _tmpCollaborators_count = null;
          } else {
            _tmpCollaborators_count = _cursor.getInt(6);
          }
          final String _tmpSelf_link;
          if (_cursor.isNull(7)) {
            _tmpSelf_link = null;
          } else {
            _tmpSelf_link = _cursor.getString(7);
          }
          final String _tmpPublic_link;
          if (_cursor.isNull(8)) {
            _tmpPublic_link = null;
          } else {
            _tmpPublic_link = _cursor.getString(8);
          }
          final boolean _tmpIs_exist;
          final int _tmp;
          _tmp = _cursor.getInt(9);
          // Both flags read true for any nonzero stored value.
          _tmpIs_exist = _tmp != 0;
          final boolean _tmpIs_my_own;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(10);
          _tmpIs_my_own = _tmp_1 != 0;
          final SharedLinkEntity _item_1;
          _item_1 = new SharedLinkEntity(_tmpAlbumId,_tmpAccessType,_tmpCreated_at,_tmpUpdated_at,_tmpExpires,_tmpPermission,_tmpCollaborators_count,_tmpSelf_link,_tmpPublic_link,_tmpIs_exist,_tmpIs_my_own);
          // Replaces the null placeholder for this album id.
          _map.put(_key, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Room asks for this list of type converters; an empty list means none of the queries here need
  // one.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void _setPhotosNonCoverByBackendIds(final List<String> backendIds) {
    // Room's check that this blocking call is not made from inside a coroutine-based transaction.
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The newlines and spaces carried over from the query text are whitespace to SQLite and change
    // nothing.
    _stringBuilder.append("\n" + "        UPDATE photo_search_result\n" + "        SET is_cover = 0\n" + "        WHERE backend_id in (");
    // Appends one placeholder per id and the closing part of the query
    StringUtil.appendPlaceholders(_stringBuilder, backendIds.size());
    _stringBuilder.append(")\n    ");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call, because the number of placeholders follows the list size and so
    // the SQL text differs between calls.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Ids are bound from parameter 1 in list order; a null id binds SQL NULL, which no backend_id
    // equals, so it changes no row.
    for (String _item : backendIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The transaction starts after binding; it is marked successful only once the update returns.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Ending a transaction that was never marked successful rolls it back, so a failed update
      // leaves the table unchanged.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllAlbums() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllAlbums.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release sits in finally so the shared statement is handed back even when the delete
      // throws.
      __preparedStmtOfDeleteAllAlbums.release(_stmt);
    }
  }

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
      // Release in finally returns the shared statement for reuse on every path.
      __preparedStmtOfDeleteAllPhotos.release(_stmt);
    }
  }

  @Override
  public PagingSource<Integer, AlbumKitDto> getAlbumsWithCoversPagingSource() {
    // The subquery keeps only albums present in the search table, and the type filter drops hidden
    // shared albums; rows are ordered by album_updated_at, newest first.
    final String _sql = "SELECT * FROM album \n"
            + "        WHERE album_id in (SELECT album_id FROM album_search_result)\n"
            + "        AND album_type != 'hidden_shared'\n"
            + "        ORDER BY album.album_updated_at DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The source watches every listed table, so a change in any of them, including the tables read
    // by the loaders, makes it invalid and paging reloads.
    return new LimitOffsetPagingSource<AlbumKitDto>(_statement, __db, "photo_attr", "photo_master", "photo_to_album", "shared_link", "album", "album_search_result") {
      @Override
      public List<AlbumKitDto> convertRows(final Cursor statementCursor) {
        // The paging source hands over a cursor that only steps forward; a copy can rewind for
        // the second pass below.
        final Cursor cursor = PagingCursors.rewindable(statementCursor);
        // getColumnIndexOrThrow fails fast if the album table no longer returns one of these
        // columns from SELECT *.
        final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(cursor, "album_id");
        final int _cursorIndexOfAlbumCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_created_at");
        final int _cursorIndexOfAlbumUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_updated_at");
        final int _cursorIndexOfAlbumDescription = CursorUtil.getColumnIndexOrThrow(cursor, "album_description");
        final int _cursorIndexOfAlbumType = CursorUtil.getColumnIndexOrThrow(cursor, "album_type");
        final int _cursorIndexOfSmartAlgorithm = CursorUtil.getColumnIndexOrThrow(cursor, "smart_algorithm");
        final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(cursor, "photo_count");
        final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "first_photo_created_at");
        final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "last_photo_created_at");
        final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(cursor, "shared_hash");
        final int _cursorIndexOfSharedEdit = CursorUtil.getColumnIndexOrThrow(cursor, "shared_edit");
        final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(cursor, "shared_link");
        final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(cursor, "self_link");
        final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(cursor, "share_link");
        final int _cursorIndexOfSetShareLink = CursorUtil.getColumnIndexOrThrow(cursor, "set_share_link");
        final int _cursorIndexOfItemsLink = CursorUtil.getColumnIndexOrThrow(cursor, "items_link");
        final int _cursorIndexOfOperationsLink = CursorUtil.getColumnIndexOrThrow(cursor, "operations_link");
        final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(cursor, "is_exist");
        final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(cursor, "is_my_own");
        // Both maps are keyed by album id: the first holds one list per album for link rows, the
        // second a null placeholder per album for its shared link.
        final ArrayMap<String, ArrayList<PhotoToAlbumDto>> _collectionPhotoToAlbum = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>();
        final ArrayMap<String, SharedLinkEntity> _collectionsharedLink = new ArrayMap<String, SharedLinkEntity>();
        while (cursor.moveToNext()) {
          final String _tmpKey = cursor.getString(_cursorIndexOfAlbumId);
          // Rows repeating an album id reuse the list already stored, so each album has exactly
          // one list.
          ArrayList<PhotoToAlbumDto> _tmpPhotoToAlbumCollection = (ArrayList<PhotoToAlbumDto>)_collectionPhotoToAlbum.getOrDefault(_tmpKey, null);
          if (_tmpPhotoToAlbumCollection == null) {
            _tmpPhotoToAlbumCollection = new ArrayList<PhotoToAlbumDto>();
            _collectionPhotoToAlbum.put(_tmpKey, _tmpPhotoToAlbumCollection);
          }
          final String _tmpKey_1 = cursor.getString(_cursorIndexOfAlbumId);
          _collectionsharedLink.put(_tmpKey_1, null);
        }
        // Rewinds so the second loop builds items from the first row again.
        cursor.moveToPosition(-1);
        // Both relations are loaded for every album id on the page before any item is built; the
        // link loader in turn loads photos and attributes.
        __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_collectionPhotoToAlbum);
        __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_collectionsharedLink);
        // Sized by the cursor's row count, since the second pass adds exactly one item per row.
        final List<AlbumKitDto> _result = new ArrayList<AlbumKitDto>(cursor.getCount());
        while (cursor.moveToNext()) {
          final AlbumKitDto _item;
          final AlbumEntity _tmpAlbum;
          // Only when all 19 album columns are NULL is the album left null; otherwise it is built
          // from the row.
          if (cursor.isNull(_cursorIndexOfAlbumId) && cursor.isNull(_cursorIndexOfAlbumCreatedAt) && cursor.isNull(_cursorIndexOfAlbumUpdatedAt) && cursor.isNull(_cursorIndexOfAlbumDescription) && cursor.isNull(_cursorIndexOfAlbumType) && cursor.isNull(_cursorIndexOfSmartAlgorithm) && cursor.isNull(_cursorIndexOfPhotoCount) && cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && cursor.isNull(_cursorIndexOfSharedHash) && cursor.isNull(_cursorIndexOfSharedEdit) && cursor.isNull(_cursorIndexOfSharedLink) && cursor.isNull(_cursorIndexOfSelfLink) && cursor.isNull(_cursorIndexOfShareLink) && cursor.isNull(_cursorIndexOfSetShareLink) && cursor.isNull(_cursorIndexOfItemsLink) && cursor.isNull(_cursorIndexOfOperationsLink) && cursor.isNull(_cursorIndexOfIsExist) && cursor.isNull(_cursorIndexOfIsMyOwn)) {
            _tmpAlbum = null;
          } else {
            final String _tmpAlbumId;
            if (cursor.isNull(_cursorIndexOfAlbumId)) {
              _tmpAlbumId = null;
            } else {
              _tmpAlbumId = cursor.getString(_cursorIndexOfAlbumId);
            }
            final long _tmpAlbumCreatedAt;
            _tmpAlbumCreatedAt = cursor.getLong(_cursorIndexOfAlbumCreatedAt);
            final long _tmpAlbumUpdatedAt;
            _tmpAlbumUpdatedAt = cursor.getLong(_cursorIndexOfAlbumUpdatedAt);
            final String _tmpAlbumDescription;
            if (cursor.isNull(_cursorIndexOfAlbumDescription)) {
              _tmpAlbumDescription = null;
            } else {
              _tmpAlbumDescription = cursor.getString(_cursorIndexOfAlbumDescription);
            }
            final String _tmpAlbumType;
            if (cursor.isNull(_cursorIndexOfAlbumType)) {
              _tmpAlbumType = null;
            } else {
              _tmpAlbumType = cursor.getString(_cursorIndexOfAlbumType);
            }
            final String _tmpSmartAlgorithm;
            if (cursor.isNull(_cursorIndexOfSmartAlgorithm)) {
              _tmpSmartAlgorithm = null;
            } else {
              _tmpSmartAlgorithm = cursor.getString(_cursorIndexOfSmartAlgorithm);
            }
            final int _tmpPhotoCount;
            _tmpPhotoCount = cursor.getInt(_cursorIndexOfPhotoCount);
            final long _tmpFirstPhotoCreatedAt;
            _tmpFirstPhotoCreatedAt = cursor.getLong(_cursorIndexOfFirstPhotoCreatedAt);
            final long _tmpLastPhotoCreatedAt;
            _tmpLastPhotoCreatedAt = cursor.getLong(_cursorIndexOfLastPhotoCreatedAt);
            final String _tmpSharedHash;
            if (cursor.isNull(_cursorIndexOfSharedHash)) {
              _tmpSharedHash = null;
            } else {
              _tmpSharedHash = cursor.getString(_cursorIndexOfSharedHash);
            }
            final boolean _tmpSharedEdit;
            final int _tmp;
            _tmp = cursor.getInt(_cursorIndexOfSharedEdit);
            // Flags stored as integers read true for any nonzero value.
            _tmpSharedEdit = _tmp != 0;
            final String _tmpSharedLink;
            if (cursor.isNull(_cursorIndexOfSharedLink)) {
              _tmpSharedLink = null;
            } else {
              _tmpSharedLink = cursor.getString(_cursorIndexOfSharedLink);
            }
            final String _tmpSelfLink;
            if (cursor.isNull(_cursorIndexOfSelfLink)) {
              _tmpSelfLink = null;
            } else {
              _tmpSelfLink = cursor.getString(_cursorIndexOfSelfLink);
            }
            final String _tmpShareLink;
            if (cursor.isNull(_cursorIndexOfShareLink)) {
              _tmpShareLink = null;
            } else {
              _tmpShareLink = cursor.getString(_cursorIndexOfShareLink);
            }
            final String _tmpSetShareLink;
            if (cursor.isNull(_cursorIndexOfSetShareLink)) {
              _tmpSetShareLink = null;
            } else {
              _tmpSetShareLink = cursor.getString(_cursorIndexOfSetShareLink);
            }
            final String _tmpItemsLink;
            if (cursor.isNull(_cursorIndexOfItemsLink)) {
              _tmpItemsLink = null;
            } else {
              _tmpItemsLink = cursor.getString(_cursorIndexOfItemsLink);
            }
            final String _tmpOperationsLink;
            if (cursor.isNull(_cursorIndexOfOperationsLink)) {
              _tmpOperationsLink = null;
            } else {
              _tmpOperationsLink = cursor.getString(_cursorIndexOfOperationsLink);
            }
            final boolean _tmpIsExist;
            final int _tmp_1;
            _tmp_1 = cursor.getInt(_cursorIndexOfIsExist);
            _tmpIsExist = _tmp_1 != 0;
            final boolean _tmpIsMyOwn;
            final int _tmp_2;
            _tmp_2 = cursor.getInt(_cursorIndexOfIsMyOwn);
            _tmpIsMyOwn = _tmp_2 != 0;
            _tmpAlbum = new AlbumEntity(_tmpAlbumId,_tmpAlbumCreatedAt,_tmpAlbumUpdatedAt,_tmpAlbumDescription,_tmpAlbumType,_tmpSmartAlgorithm,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpSharedEdit,_tmpSharedLink,_tmpSelfLink,_tmpShareLink,_tmpSetShareLink,_tmpItemsLink,_tmpOperationsLink,_tmpIsExist,_tmpIsMyOwn);
          }
          // Falls back to an empty list when nothing is stored under this id, so AlbumKitDto
          // always gets a list and never null.
          ArrayList<PhotoToAlbumDto> _tmpPhoto = _collectionPhotoToAlbum.getOrDefault(cursor.getString(_cursorIndexOfAlbumId), null);
          if (_tmpPhoto == null) {
            _tmpPhoto = new ArrayList<PhotoToAlbumDto>();
          }
          // Null when the album has no shared_link row.
          final SharedLinkEntity _tmpSharedLink_1 = _collectionsharedLink.getOrDefault(cursor.getString(_cursorIndexOfAlbumId), null);
          _item = new AlbumKitDto(_tmpAlbum,_tmpPhoto,_tmpSharedLink_1);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  @Override
  public Observable<List<MonthSectionDto>> getMonthSectionsAsync() {
    // Groups by local year-month of created_orig_at in milliseconds; each row holds the month's
    // newest timestamp plus one, its photo count and the local year of that newest photo. Example:
    // photos at 1000 and 5000 in the same month give created_orig_at 5001 and photo_count 2. The
    // LEFT JOIN with the IS NULL test also counts staged rows with no photo_master match.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            max(photo_search_result.created_orig_at + 1) AS created_orig_at,\n"
            + "            count(*) AS photo_count,\n"
            + "            strftime('%Y', datetime(max(photo_search_result.created_orig_at)/1000, 'unixepoch', 'localtime')) AS header_year\n"
            + "        FROM photo_search_result\n"
            + "            LEFT JOIN photo_master ON photo_search_result.backend_id = photo_master.backend_id\n"
            + "        WHERE\n"
            + "            (is_deleted = 0 OR is_deleted IS NULL)\n"
            + "            AND\n"
            + "            photo_search_result.is_cover = 0\n"
            + "        GROUP BY strftime('%Y-%m', datetime(photo_search_result.created_orig_at/1000, 'unixepoch', 'localtime')) \n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom reruns the callable each time a listed table is invalidated and emits the new list.
    return RxRoom.createObservable(__db, new String[]{"photo_search_result","photo_master"}, new Callable<List<MonthSectionDto>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<MonthSectionDto> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Sized by row count: one MonthSectionDto per month group.
          final List<MonthSectionDto> _result = new ArrayList<MonthSectionDto>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MonthSectionDto _item;
            final long _tmpDate;
            // Position 0 is the aliased maximum plus one, not the time of any single photo.
            _tmpDate = _cursor.getLong(0);
            final int _tmpItemCount;
            _tmpItemCount = _cursor.getInt(1);
            final String _tmpYear;
            if (_cursor.isNull(2)) {
              _tmpYear = null;
            } else {
              _tmpYear = _cursor.getString(2);
            }
            _item = new MonthSectionDto(_tmpDate,_tmpItemCount,_tmpYear);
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
  public Observable<List<TimelineItemDto>> getPhotoItemsInRangeAsync(final long start,
      final long end) {
    // INNER JOINs drop staged rows lacking a photo_master or photo_attr match; upload_status is
    // the constant 'DONE' for every row rather than a stored value.
    final String _sql = "\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            photo_search_result.backend_id,\n"
            + "            user_id,\n"
            + "            photo_search_result.created_orig_at,\n"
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
            + "            'DONE' AS upload_status\n"
            + "        FROM photo_search_result\n"
            + "            INNER JOIN photo_master ON photo_search_result.backend_id = photo_master.backend_id\n"
            + "            INNER JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            photo_search_result.is_cover = 0\n"
            + "            AND\n"
            + "            (is_deleted = 0 OR is_deleted IS NULL)\n"
            + "            AND\n"
            + "            photo_search_result.created_orig_at >= ?\n"
            + "            AND\n"
            + "            photo_search_result.created_orig_at <= ?\n"
            + "        ORDER BY photo_search_result.created_orig_at DESC\n"
            + "    ";
    // Two parameters: 1 is the lower bound start and 2 is the upper bound end.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    // Only these three tables are observed, the same ones joined by the query.
    return RxRoom.createObservable(__db, new String[]{"photo_search_result","photo_master","photo_attr"}, new Callable<List<TimelineItemDto>>() {
      @Override
      public void finalize() {
        // Returns the bound query to Room's pool once the callable is collected, since each
        // emission reuses it.
        _statement.release();
      }

      @Override
      public List<TimelineItemDto> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // One TimelineItemDto per row, read by the fixed positions 0 to 19 of the select list.
          final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TimelineItemDto _item;
            final long _tmpPhotoAutoid;
            _tmpPhotoAutoid = _cursor.getLong(0);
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
            _item = new TimelineItemDto(_tmpPhotoAutoid,_tmpIsMyOwnPhoto,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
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
  public PagingSource<Integer, TimelineItemDto> getPhotoItemsPagingSource() {
    final String _sql = "\n"
            + "        SELECT\n"
            + "            photo_autoid,\n"
            + "            is_my_own_photo,\n"
            + "            photo_search_result.backend_id,\n"
            + "            user_id,\n"
            + "            photo_search_result.created_orig_at,\n"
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
            + "            'DONE' AS upload_status\n"
            + "        FROM photo_search_result\n"
            + "            INNER JOIN photo_master ON photo_search_result.backend_id = photo_master.backend_id\n"
            + "            INNER JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n"
            + "        WHERE\n"
            + "            photo_search_result.is_cover = 0\n"
            + "            AND\n"
            + "            (is_deleted = 0 OR is_deleted IS NULL)\n"
            + "        ORDER BY photo_search_result.created_orig_at DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Paging reloads when photo_search_result, photo_master or photo_attr changes.
    return new LimitOffsetPagingSource<TimelineItemDto>(_statement, __db, "photo_search_result", "photo_master", "photo_attr") {
      @Override
      public List<TimelineItemDto> convertRows(final Cursor cursor) {
        // Columns are read by position, so the select list order and these indices must change
        // together.
        final List<TimelineItemDto> _result = new ArrayList<TimelineItemDto>(cursor.getCount());
        while (cursor.moveToNext()) {
          final TimelineItemDto _item;
          final long _tmpPhotoAutoid;
          _tmpPhotoAutoid = cursor.getLong(0);
          final boolean _tmpIsMyOwnPhoto;
          final int _tmp;
          _tmp = cursor.getInt(1);
          _tmpIsMyOwnPhoto = _tmp != 0;
          final String _tmpBackendId;
          if (cursor.isNull(2)) {
            _tmpBackendId = null;
          } else {
            _tmpBackendId = cursor.getString(2);
          }
          final Long _tmpUserId;
          if (cursor.isNull(3)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = cursor.getLong(3);
          }
          final long _tmpCreatedOrigAt;
          _tmpCreatedOrigAt = cursor.getLong(4);
          final Long _tmpUpdatedAt;
          if (cursor.isNull(5)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = cursor.getLong(5);
          }
          final String _tmpDescription;
          if (cursor.isNull(6)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = cursor.getString(6);
          }
          final String _tmpMediaType;
          if (cursor.isNull(7)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = cursor.getString(7);
          }
          final int _tmpWidth;
          _tmpWidth = cursor.getInt(8);
          final int _tmpHeight;
          _tmpHeight = cursor.getInt(9);
          final String _tmpSelfUrl;
          if (cursor.isNull(10)) {
            _tmpSelfUrl = null;
          } else {
            _tmpSelfUrl = cursor.getString(10);
          }
          final String _tmpPreviewUrl;
          if (cursor.isNull(11)) {
            _tmpPreviewUrl = null;
          } else {
            _tmpPreviewUrl = cursor.getString(11);
          }
          final String _tmpSmallUrl;
          if (cursor.isNull(12)) {
            _tmpSmallUrl = null;
          } else {
            _tmpSmallUrl = cursor.getString(12);
          }
          final String _tmpMiddleUrl;
          if (cursor.isNull(13)) {
            _tmpMiddleUrl = null;
          } else {
            _tmpMiddleUrl = cursor.getString(13);
          }
          final String _tmpContentUrl;
          if (cursor.isNull(14)) {
            _tmpContentUrl = null;
          } else {
            _tmpContentUrl = cursor.getString(14);
          }
          final long _tmpSize;
          _tmpSize = cursor.getLong(15);
          final String _tmpChecksum;
          if (cursor.isNull(16)) {
            _tmpChecksum = null;
          } else {
            _tmpChecksum = cursor.getString(16);
          }
          final String _tmpFilePath;
          if (cursor.isNull(17)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = cursor.getString(17);
          }
          final Long _tmpFileLocalId;
          if (cursor.isNull(18)) {
            _tmpFileLocalId = null;
          } else {
            _tmpFileLocalId = cursor.getLong(18);
          }
          final String _tmpUploadStatus;
          if (cursor.isNull(19)) {
            _tmpUploadStatus = null;
          } else {
            _tmpUploadStatus = cursor.getString(19);
          }
          _item = new TimelineItemDto(_tmpPhotoAutoid,_tmpIsMyOwnPhoto,_tmpBackendId,_tmpUserId,_tmpCreatedOrigAt,_tmpUpdatedAt,_tmpDescription,_tmpMediaType,_tmpWidth,_tmpHeight,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpSize,_tmpChecksum,_tmpFilePath,_tmpFileLocalId,_tmpUploadStatus);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  @Override
  public void insertAlbums(final List<SearchResultAlbumEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A failure partway rolls back the whole batch, since the transaction is not marked
      // successful.
      __insertionAdapterOfSearchResultAlbumEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertPhotos(final List<SearchResultPhotoEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Rows skipped by INSERT OR IGNORE report -1 in place of a row id, which lets callers tell
      // new rows from duplicates.
      List<Long> _result = __insertionAdapterOfSearchResultPhotoEntity.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setPhotosNonCoverByBackendIds(final List<String> backendIds) {
    __db.beginTransaction();
    try {
      // The superclass body runs between begin and end; success is marked only once it returns
      // normally.
      super.setPhotosNonCoverByBackendIds(backendIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
