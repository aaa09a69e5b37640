/*
 * Room data access for the album table. Each method runs its SQL through the shared RoomDatabase
 * and maps rows either to AlbumEntity or to AlbumKitDto, which pairs an album with its photo links
 * and its shared link. Writes run inside a transaction that commits only if the statement returns
 * normally. Together they support a mark-then-sweep cycle: is_exist is cleared by owner, type,
 * smart algorithm or id, then links and albums still flagged 0 are deleted. Kit reads make two
 * passes over the album cursor. The first collects album ids; private helpers then load
 * photo_to_album rows, the photo_master and photo_attr rows behind them, and shared_link rows, at
 * most 999 keys per query. The second pass assembles the kits, and the Flow and paging sources
 * watch all five tables, so a change to any of them refreshes the results.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import java.util.Map;

import android.database.Cursor;

import androidx.room.util.StringUtil;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PagingSource;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetPagingSource;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.SharedLinkEntity;
import com.evsatro.cloudikephotos.core.data.internaldto.AlbumKitDto;
import com.evsatro.cloudikephotos.core.data.internaldto.PhotoToAlbumDto;
import com.evsatro.cloudikephotos.core.data.internaldto.PhotoWithAttributeDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;


import kotlinx.coroutines.flow.Flow;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;


/**
 * Implements the abstract queries of AlbumsDao. All work goes through __db. The adapters and
 * shared statements below are built once per instance in the constructor and then reused by every
 * later call.
 */
public final class AlbumsDao_Impl extends AlbumsDao {
  /**
   * The database that every statement, cursor and transaction here goes through. The constructor
   * stores it first because each adapter and shared statement built after it needs it.
   */
  private final RoomDatabase __db;

  /**
   * Binds one AlbumEntity to a 19-column INSERT OR IGNORE. Only insertAlbums uses it.
   */
  private final EntityInsertionAdapter<AlbumEntity> __insertionAdapterOfAlbumEntity;

  /**
   * Binds one AlbumEntity to an UPDATE that rewrites all 19 columns of the row whose album_id
   * matches. Only updateAlbums uses it.
   */
  private final EntityDeletionOrUpdateAdapter<AlbumEntity> __updateAdapterOfAlbumEntity;

  /**
   * Shared statement that clears is_exist for every album with one ownership flag; that flag is
   * its only argument.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkAlbumsAsNotExist;

  /**
   * Shared statement with no arguments that deletes every album still flagged is_exist = 0.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteNonExistingAlbums;

  /**
   * Shared statement with no arguments that deletes photo_to_album rows whose album is flagged as
   * not existing.
   */
  private final SharedSQLiteStatement __preparedStmtOf_deleteLinksToNonExistingAlbums;

  /**
   * Shared statement with no arguments that empties the album table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds only the objects that later calls share. Each one keeps its SQL text in createQuery and
   * receives fresh bindings on every use, so no per-call state lives in these fields.
   */
  public AlbumsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter's bind writes placeholders in the order of the column list in
    // createQuery. A column added to one of the two must be added to the other at the same
    // position.
    this.__insertionAdapterOfAlbumEntity = new EntityInsertionAdapter<AlbumEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, a row that breaks a constraint is silently dropped and the stored row
        // stays untouched, for example when its album_id is already stored. updateAlbums is the
        // path that changes rows that already exist.
        return "INSERT OR IGNORE INTO `album` (`album_id`,`album_created_at`,`album_updated_at`,`album_description`,`album_type`,`smart_algorithm`,`photo_count`,`first_photo_created_at`,`last_photo_created_at`,`shared_hash`,`shared_edit`,`shared_link`,`self_link`,`share_link`,`set_share_link`,`items_link`,`operations_link`,`is_exist`,`is_my_own`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlbumEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        // Timestamps, counts and flags are primitives in the entity, so they are bound without a
        // null check and can never be stored as NULL through this adapter.
        stmt.bindLong(2, value.getCreatedAt());
        stmt.bindLong(3, value.getUpdatedAt());
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        if (value.getSmartAlgorithm() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSmartAlgorithm());
        }
        stmt.bindLong(7, value.getPhotoCount());
        stmt.bindLong(8, value.getFirstPhotoCreatedAt());
        stmt.bindLong(9, value.getLastPhotoCreatedAt());
        if (value.getSharedHash() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getSharedHash());
        }
        final int _tmp;
        // SQLite has no boolean type, so each flag is stored as 1 or 0. The readers later in this
        // class turn any non-zero value back into true.
        _tmp = value.isSharedForEdit() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        if (value.getSharedLink() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSharedLink());
        }
        if (value.getSelfLink() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSelfLink());
        }
        if (value.getShareLink() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getShareLink());
        }
        if (value.getSetShareLink() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSetShareLink());
        }
        if (value.getItemsLink() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getItemsLink());
        }
        if (value.getOperationLink() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getOperationLink());
        }
        final int _tmp_1;
        // is_exist is written from the entity as given. An insert therefore sets the flag that the
        // mark and sweep methods later test.
        _tmp_1 = value.isExist() ? 1 : 0;
        stmt.bindLong(18, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isMyOwn() ? 1 : 0;
        stmt.bindLong(19, _tmp_2);
      }
    };
    // The update adapter matches rows by album_id. An entity whose id matches no row changes
    // nothing and raises no error.
    this.__updateAdapterOfAlbumEntity = new EntityDeletionOrUpdateAdapter<AlbumEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint failure stops this statement and throws. The exception
        // leaves updateAlbums before setTransactionSuccessful, so the whole list's updates roll
        // back.
        return "UPDATE OR ABORT `album` SET `album_id` = ?,`album_created_at` = ?,`album_updated_at` = ?,`album_description` = ?,`album_type` = ?,`smart_algorithm` = ?,`photo_count` = ?,`first_photo_created_at` = ?,`last_photo_created_at` = ?,`shared_hash` = ?,`shared_edit` = ?,`shared_link` = ?,`self_link` = ?,`share_link` = ?,`set_share_link` = ?,`items_link` = ?,`operations_link` = ?,`is_exist` = ?,`is_my_own` = ? WHERE `album_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlbumEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        stmt.bindLong(2, value.getCreatedAt());
        stmt.bindLong(3, value.getUpdatedAt());
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        if (value.getSmartAlgorithm() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSmartAlgorithm());
        }
        stmt.bindLong(7, value.getPhotoCount());
        stmt.bindLong(8, value.getFirstPhotoCreatedAt());
        stmt.bindLong(9, value.getLastPhotoCreatedAt());
        if (value.getSharedHash() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getSharedHash());
        }
        final int _tmp;
        _tmp = value.isSharedForEdit() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        if (value.getSharedLink() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSharedLink());
        }
        if (value.getSelfLink() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSelfLink());
        }
        if (value.getShareLink() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getShareLink());
        }
        if (value.getSetShareLink() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSetShareLink());
        }
        if (value.getItemsLink() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getItemsLink());
        }
        if (value.getOperationLink() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getOperationLink());
        }
        final int _tmp_1;
        _tmp_1 = value.isExist() ? 1 : 0;
        stmt.bindLong(18, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isMyOwn() ? 1 : 0;
        stmt.bindLong(19, _tmp_2);
        // Placeholder 20 repeats the id for the WHERE clause. SET writes the same id back, so the
        // key never changes. A null id matches no row, because album_id = NULL is never true.
        if (value.getId() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getId());
        }
      }
    };
    // The statement used by markAlbumsAsNotExist. Its one placeholder receives 1 or 0.
    this.__preparedStmtOfMarkAlbumsAsNotExist = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows whose is_my_own equals the bound 0 or 1 are cleared. A row with a NULL
        // is_my_own matches neither value and keeps its flag.
        final String _query = "UPDATE album SET is_exist = 0 WHERE is_my_own = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteNonExistingAlbums = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row flagged by any of the mark methods. It leaves photo_to_album alone, so
        // links must be cleared first by the statement below.
        final String _query = "DELETE FROM album WHERE is_exist = 0";
        return _query;
      }
    };
    this.__preparedStmtOf_deleteLinksToNonExistingAlbums = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // For each link, the subquery looks up its album. NOT is_exist gives 1 for an album
        // flagged 0, and the link is deleted. It gives 0 for a live album, and the link is kept.
        // It gives NULL when no album has that id, which DELETE treats as false, so links to
        // albums already removed survive. Running this after deleteNonExistingAlbums therefore
        // finds nothing to delete.
        final String _query = "DELETE FROM photo_to_album\n"
                + "        WHERE (SELECT (NOT album.is_exist) FROM album WHERE album.album_id = photo_to_album.album_id_r) \n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears only the album table. Link and shared_link rows are not touched by this
        // statement.
        final String _query = "DELETE FROM album";
        return _query;
      }
    };
  }

  /**
   * Fills _map in place. On entry its keys are photo_attr.attr_autoid values and its values are
   * null. Each key that finds a row gets its PhotoAttrEntity; keys with no row stay null. Callers
   * then read the map through get(key, null).
   */
  private void __fetchRelationshipphotoAttrAscomEvsatroCloudikephotosCoreDataEntityPhotoAttrEntity(
      @NonNull final LongSparseArray<PhotoAttrEntity> _map) {
    // An empty map needs no query, and returning here also avoids building an empty IN () list.
    if (_map.isEmpty()) {
      return;
    }
    // Large key sets are fetched in batches of 999.
    if (_map.size() > 999) {
      LongSparseArray<PhotoAttrEntity> _tmpInnerMap = new LongSparseArray<PhotoAttrEntity>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Copies only the key. The chunk's values start as null and are filled by the recursive
        // call.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipphotoAttrAscomEvsatroCloudikephotosCoreDataEntityPhotoAttrEntity(_tmpInnerMap);
          // Copies the chunk's results back into the caller's map, replacing the null values for
          // those keys.
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<PhotoAttrEntity>(999);
          _tmpIndex = 0;
        }
      }
      // Flushes the last partial chunk. With exactly 1,998 keys, _tmpIndex is 0 here and no extra
      // query runs.
      if (_tmpIndex > 0) {
        __fetchRelationshipphotoAttrAscomEvsatroCloudikephotosCoreDataEntityPhotoAttrEntity(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    // Builds SELECT ... WHERE attr_autoid IN (...) with one placeholder per key. For example, 3
    // keys give IN (?,?,?).
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `attr_autoid`,`file_id`,`file_path`,`file_local_id`,`media_type`,`mime_type`,`width`,`height`,`longitude`,`latitude`,`size`,`checksum`,`is_bucket_enabled_a` FROM `photo_attr` WHERE `attr_autoid` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the key count. There are no other placeholders, hence the 0 +
    // prefix.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds keys in the map's index order, which a LongSparseArray keeps ascending. The order does
    // not affect which rows an IN list returns.
    for (int i = 0; i < _map.size(); i++) {
      long _item;
      _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false);
    try {
      // Looks up the key column by name. A result of -1 means the result set lacks that column,
      // and the method returns with every value still null.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "attr_autoid");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Fixed positions are correct only because the SELECT names its 13 columns in exactly this
      // order. Both must change together.
      final int _cursorIndexOfAutoid = 0;
      final int _cursorIndexOfFileId = 1;
      final int _cursorIndexOfFilePath = 2;
      final int _cursorIndexOfFileLocalId = 3;
      final int _cursorIndexOfMediaType = 4;
      final int _cursorIndexOfMimeType = 5;
      final int _cursorIndexOfWidth = 6;
      final int _cursorIndexOfHeight = 7;
      final int _cursorIndexOfLongitude = 8;
      final int _cursorIndexOfLatitude = 9;
      final int _cursorIndexOfSize = 10;
      final int _cursorIndexOfChecksum = 11;
      final int _cursorIndexOfIsBucketEnabled = 12;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Only keys the caller asked for gain entries, so the map never grows beyond the requested
        // set.
        if (_map.containsKey(_tmpKey)) {
          final long _tmpAutoid;
          _tmpAutoid = _cursor.getLong(_cursorIndexOfAutoid);
          final long _tmpFileId;
          _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
          final String _tmpFilePath;
          // getLong would turn a NULL into 0, so nullable text and Long columns are first tested
          // with isNull and mapped to Java null.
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
          // Width, height, coordinates and size are primitives. A NULL in those columns is read as
          // 0 or 0.0 instead of failing.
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
          // Any stored value other than 0 counts as enabled.
          _tmpIsBucketEnabled = _tmp != 0;
          final PhotoAttrEntity _item_1;
          _item_1 = new PhotoAttrEntity(_tmpAutoid,_tmpFileId,_tmpFilePath,_tmpFileLocalId,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
          // If two rows shared an attr_autoid, the last row read would overwrite the first.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      // The cursor is closed even when a column read or a constructor throws.
      _cursor.close();
    }
  }

  /**
   * Fills a map keyed by photo_master.backend_id. Each value is a PhotoWithAttributeDto that pairs
   * the photo row with its photo_attr row. The keys come from photo_to_album.photo_id_r, so that
   * column is matched against backend ids. Keys with no matching photo stay null.
   */
  private void __fetchRelationshipphotoMasterAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoWithAttributeDto(
      @NonNull final ArrayMap<String, PhotoWithAttributeDto> _map) {
    // The key set serves twice: its size sets the argument count, and it is iterated to bind the
    // placeholders.
    final Set<String> _keySet = _map.keySet();
    if (_keySet.isEmpty()) {
      return;
    }
    // Large key sets are fetched in batches of 999.
    if (_map.size() > 999) {
      ArrayMap<String, PhotoWithAttributeDto> _tmpInnerMap = new ArrayMap<String, PhotoWithAttributeDto>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipphotoMasterAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoWithAttributeDto(_tmpInnerMap);
          _map.putAll((Map<String, PhotoWithAttributeDto>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, PhotoWithAttributeDto>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipphotoMasterAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoWithAttributeDto(_tmpInnerMap);
        _map.putAll((Map<String, PhotoWithAttributeDto>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Columns are listed explicitly, in the order that the fixed indexes below assume.
    _stringBuilder.append("SELECT `photo_autoid`,`attr_id_p`,`backend_id`,`user_id`,`created_at`,`updated_at`,`deleted_at`,`created_orig_at`,`description`,`self_url`,`preview_url`,`small_url`,`middle_url`,`content_url`,`client_created_at`,`client_modified_at`,`backend_is_exist`,`backend_trash_is_exist`,`upload_status`,`is_deleted`,`is_my_own_photo` FROM `photo_master` WHERE `backend_id` IN (");
    final int _inputSize = _keySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : _keySet) {
      // A null key binds SQL NULL. No IN comparison matches NULL, so that key stays unresolved.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, true);
    try {
      // A missing backend_id column ends the fetch early and leaves every dto null.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "backend_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfPhotoAutoid = 0;
      final int _cursorIndexOfAttrIdP = 1;
      final int _cursorIndexOfBackendId = 2;
      final int _cursorIndexOfUserId = 3;
      final int _cursorIndexOfCreatedAt = 4;
      final int _cursorIndexOfUpdatedAt = 5;
      final int _cursorIndexOfDeletedAt = 6;
      final int _cursorIndexOfCreatedOrigAt = 7;
      final int _cursorIndexOfDescription = 8;
      final int _cursorIndexOfSelfUrl = 9;
      final int _cursorIndexOfPreviewUrl = 10;
      final int _cursorIndexOfSmallUrl = 11;
      final int _cursorIndexOfMiddleUrl = 12;
      final int _cursorIndexOfContentUrl = 13;
      final int _cursorIndexOfClientCreatedAt = 14;
      final int _cursorIndexOfClientModifiedAt = 15;
      final int _cursorIndexOfIsBackendExist = 16;
      final int _cursorIndexOfIsBackendTrashExist = 17;
      final int _cursorIndexOfUploadStatus = 18;
      final int _cursorIndexOfIsDeleted = 19;
      final int _cursorIndexOfIsMyOwnPhoto = 20;
      // First pass: collects each row's attr_id_p so that all attribute rows for this batch load
      // in one nested fetch, not one query per photo.
      final LongSparseArray<PhotoAttrEntity> _collectionAttr = new LongSparseArray<PhotoAttrEntity>();
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        // attr_id_p is read as a primitive long. A NULL value would read as 0 and request
        // attr_autoid 0.
        _tmpKey = _cursor.getLong(_cursorIndexOfAttrIdP);
        _collectionAttr.put(_tmpKey, null);
      }
      // Rewinds to before the first row so the second pass sees every row again. The nested fetch
      // runs its own query and does not move this cursor.
      _cursor.moveToPosition(-1);
      // Resolves attributes before any dto is built, so each dto below can take its attribute
      // straight from _collectionAttr.
      __fetchRelationshipphotoAttrAscomEvsatroCloudikephotosCoreDataEntityPhotoAttrEntity(_collectionAttr);
      while (_cursor.moveToNext()) {
        final String _tmpKey_1;
        _tmpKey_1 = _cursor.getString(_itemKeyIndex);
        // Only requested backend ids are kept. If a backend_id repeats, the later row's dto
        // overwrites the earlier one.
        if (_map.containsKey(_tmpKey_1)) {
          final PhotoMasterEntity _tmpPhoto;
          final boolean _tmp;
          // The photo is null only when all 21 columns are NULL. If any column has a value, an
          // entity is built, and NULL primitives are read as 0 or false.
          _tmp = _cursor.isNull(_cursorIndexOfPhotoAutoid) && _cursor.isNull(_cursorIndexOfAttrIdP) && _cursor.isNull(_cursorIndexOfBackendId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDeletedAt) && _cursor.isNull(_cursorIndexOfCreatedOrigAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfSelfUrl) && _cursor.isNull(_cursorIndexOfPreviewUrl) && _cursor.isNull(_cursorIndexOfSmallUrl) && _cursor.isNull(_cursorIndexOfMiddleUrl) && _cursor.isNull(_cursorIndexOfContentUrl) && _cursor.isNull(_cursorIndexOfClientCreatedAt) && _cursor.isNull(_cursorIndexOfClientModifiedAt) && _cursor.isNull(_cursorIndexOfIsBackendExist) && _cursor.isNull(_cursorIndexOfIsBackendTrashExist) && _cursor.isNull(_cursorIndexOfUploadStatus) && _cursor.isNull(_cursorIndexOfIsDeleted) && _cursor.isNull(_cursorIndexOfIsMyOwnPhoto);
          if (_tmp) {
            _tmpPhoto = null;
          } else {
            final long _tmpPhotoAutoid;
            _tmpPhotoAutoid = _cursor.getLong(_cursorIndexOfPhotoAutoid);
            final long _tmpAttrIdP;
            _tmpAttrIdP = _cursor.getLong(_cursorIndexOfAttrIdP);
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
            // created_orig_at is a primitive here, unlike the nullable created, updated and
            // deleted times above, so a NULL reads as 0.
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
            final boolean _tmpIsBackendExist;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsBackendExist);
            // Each backend flag treats any non-zero stored value as true.
            _tmpIsBackendExist = _tmp_1 != 0;
            final boolean _tmpIsBackendTrashExist;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsBackendTrashExist);
            _tmpIsBackendTrashExist = _tmp_2 != 0;
            final String _tmpUploadStatus;
            if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
              _tmpUploadStatus = null;
            } else {
              _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
            }
            final boolean _tmpIsDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_3 != 0;
            final boolean _tmpIsMyOwnPhoto;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsMyOwnPhoto);
            _tmpIsMyOwnPhoto = _tmp_4 != 0;
            _tmpPhoto = new PhotoMasterEntity(_tmpPhotoAutoid,_tmpAttrIdP,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpSelfUrl,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpContentUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpIsBackendExist,_tmpIsBackendTrashExist,_tmpUploadStatus,_tmpIsDeleted,_tmpIsMyOwnPhoto);
          }
          final PhotoAttrEntity _tmpAttr;
          // Looks up the attribute by this row's attr_id_p. When no attribute row exists, the dto
          // is still built, with a null attribute, rather than dropping the photo.
          _tmpAttr = _collectionAttr.get(_cursor.getLong(_cursorIndexOfAttrIdP), null);
          final PhotoWithAttributeDto _item_1;
          _item_1 = new PhotoWithAttributeDto(_tmpPhoto,_tmpAttr);
          // Replaces the null placeholder that the caller stored for this backend id.
          _map.put(_tmpKey_1, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Appends to lists. Keys are album ids, and each maps to an ArrayList that receives one
   * PhotoToAlbumDto per photo_to_album row pointing at that album. Unlike the other fetches,
   * values are never replaced, only added to, so the lists must already exist.
   */
  private void __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(
      @NonNull final ArrayMap<String, ArrayList<PhotoToAlbumDto>> _map) {
    final Set<String> _keySet = _map.keySet();
    if (_keySet.isEmpty()) {
      return;
    }
    // Large key sets are fetched in batches of 999.
    if (_map.size() > 999) {
      ArrayMap<String, ArrayList<PhotoToAlbumDto>> _tmpInnerMap = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Matches album_id_r, the link's album column, against the requested album ids.
    _stringBuilder.append("SELECT `photo_id_r`,`album_id_r`,`status`,`is_exist` FROM `photo_to_album` WHERE `album_id_r` IN (");
    final int _inputSize = _keySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : _keySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, true);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "album_id_r");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfPhotoIdR = 0;
      final int _cursorIndexOfAlbumIdR = 1;
      final int _cursorIndexOfStatus = 2;
      final int _cursorIndexOfIsExist = 3;
      // Keyed by photo_id_r. The nested photo fetch fills it with dtos found by backend_id.
      final ArrayMap<String, PhotoWithAttributeDto> _collectionAttribute = new ArrayMap<String, PhotoWithAttributeDto>();
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        // Collects every linked photo id in the first pass, so photos and their attributes load in
        // one nested fetch, which in turn loads the attributes.
        _tmpKey = _cursor.getString(_cursorIndexOfPhotoIdR);
        _collectionAttribute.put(_tmpKey, null);
      }
      // Rewinds so the second pass can build one link dto per row after the nested fetch.
      _cursor.moveToPosition(-1);
      __fetchRelationshipphotoMasterAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoWithAttributeDto(_collectionAttribute);
      while (_cursor.moveToNext()) {
        final String _tmpKey_1;
        _tmpKey_1 = _cursor.getString(_itemKeyIndex);
        // getOrDefault returns null for an album id that is not in this map, and such rows are
        // skipped.
        final ArrayList<PhotoToAlbumDto> _tmpRelation = _map.getOrDefault(_tmpKey_1, null);
        if (_tmpRelation != null) {
          final PhotoToAlbumEntity _tmpRel;
          final boolean _tmp;
          // The link entity is null only when all four of its columns are NULL.
          _tmp = _cursor.isNull(_cursorIndexOfPhotoIdR) && _cursor.isNull(_cursorIndexOfAlbumIdR) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfIsExist);
          if (_tmp) {
            _tmpRel = null;
          } else {
            final String _tmpPhotoIdR;
            if (_cursor.isNull(_cursorIndexOfPhotoIdR)) {
              _tmpPhotoIdR = null;
            } else {
              _tmpPhotoIdR = _cursor.getString(_cursorIndexOfPhotoIdR);
            }
            final String _tmpAlbumIdR;
            if (_cursor.isNull(_cursorIndexOfAlbumIdR)) {
              _tmpAlbumIdR = null;
            } else {
              _tmpAlbumIdR = _cursor.getString(_cursorIndexOfAlbumIdR);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final boolean _tmpIsExist;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
            // Any non-zero stored is_exist counts as existing for this link.
            _tmpIsExist = _tmp_1 != 0;
            _tmpRel = new PhotoToAlbumEntity(_tmpPhotoIdR,_tmpAlbumIdR,_tmpStatus,_tmpIsExist);
          }
          final PhotoWithAttributeDto _tmpAttribute;
          // A link whose photo_id_r has no photo_master row still yields a dto, with a null
          // attribute.
          _tmpAttribute = _collectionAttribute.getOrDefault(_cursor.getString(_cursorIndexOfPhotoIdR), null);
          final PhotoToAlbumDto _item_1;
          _item_1 = new PhotoToAlbumDto(_tmpRel,_tmpAttribute);
          // Lists keep the cursor's row order. The SELECT has no ORDER BY, so that order is
          // whatever SQLite returns.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Resolves one SharedLinkEntity per album id from shared_link.album_id. Keys with no row stay
   * null. When an album has several rows, only the last one read is kept.
   */
  private void __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(
      @NonNull final ArrayMap<String, SharedLinkEntity> _map) {
    final Set<String> _keySet = _map.keySet();
    if (_keySet.isEmpty()) {
      return;
    }
    // Large key sets are fetched in batches of 999.
    if (_map.size() > 999) {
      ArrayMap<String, SharedLinkEntity> _tmpInnerMap = new ArrayMap<String, SharedLinkEntity>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_tmpInnerMap);
          _map.putAll((Map<String, SharedLinkEntity>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, SharedLinkEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_tmpInnerMap);
        _map.putAll((Map<String, SharedLinkEntity>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The shared_link dates are read back as text, unlike the album table's long timestamps.
    _stringBuilder.append("SELECT `album_id`,`access_type`,`created_at`,`updated_at`,`expires`,`permission`,`collaborators_count`,`self_link`,`public_link`,`is_exist`,`is_my_own` FROM `shared_link` WHERE `album_id` IN (");
    final int _inputSize = _keySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : _keySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false);
    try {
      // Without an album_id column, the method returns and leaves every entry null.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "album_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfAlbumId = 0;
      final int _cursorIndexOfAccessType = 1;
      final int _cursorIndexOfCreatedAt = 2;
      final int _cursorIndexOfUpdatedAt = 3;
      final int _cursorIndexOfExpires = 4;
      final int _cursorIndexOfPermission = 5;
      final int _cursorIndexOfCollaboratorsCount = 6;
      final int _cursorIndexOfSelfLink = 7;
      final int _cursorIndexOfPublicLink = 8;
      final int _cursorIndexOfIsExist = 9;
      final int _cursorIndexOfIsMyOwn = 10;
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final SharedLinkEntity _item_1;
          final String _tmpAlbumId;
          if (_cursor.isNull(_cursorIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
          }
          final String _tmpAccessType;
          if (_cursor.isNull(_cursorIndexOfAccessType)) {
            _tmpAccessType = null;
          } else {
            _tmpAccessType = _cursor.getString(_cursorIndexOfAccessType);
          }
          final String _tmpCreatedAt;
          if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
          }
          final String _tmpUpdatedAt;
          if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
          }
          final String _tmpExpires;
          if (_cursor.isNull(_cursorIndexOfExpires)) {
            _tmpExpires = null;
          } else {
            _tmpExpires = _cursor.getString(_cursorIndexOfExpires);
          }
          final String _tmpPermission;
          if (_cursor.isNull(_cursorIndexOfPermission)) {
            _tmpPermission = null;
          } else {
            _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
          }
          // collaborators_count is a nullable Integer, so a stored NULL stays distinct from 0.
          final Integer _tmpCollaboratorsCount;
          if (_cursor.isNull(_cursorIndexOfCollaboratorsCount)) {
            _tmpCollaboratorsCount = null;
          } else {
            _tmpCollaboratorsCount = _cursor.getInt(_cursorIndexOfCollaboratorsCount);
          }
          final String _tmpSelfLink;
          if (_cursor.isNull(_cursorIndexOfSelfLink)) {
            _tmpSelfLink = null;
          } else {
            _tmpSelfLink = _cursor.getString(_cursorIndexOfSelfLink);
          }
          final String _tmpPublicLink;
          if (_cursor.isNull(_cursorIndexOfPublicLink)) {
            _tmpPublicLink = null;
          } else {
            _tmpPublicLink = _cursor.getString(_cursorIndexOfPublicLink);
          }
          final boolean _tmpIsExist;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
          // Both flags count any non-zero stored value as true.
          _tmpIsExist = _tmp_1 != 0;
          final boolean _tmpIsMyOwn;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsMyOwn);
          _tmpIsMyOwn = _tmp_2 != 0;
          _item_1 = new SharedLinkEntity(_tmpAlbumId,_tmpAccessType,_tmpCreatedAt,_tmpUpdatedAt,_tmpExpires,_tmpPermission,_tmpCollaboratorsCount,_tmpSelfLink,_tmpPublicLink,_tmpIsExist,_tmpIsMyOwn);
          // Replaces the null placeholder that the caller put in for this album id.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Reports the type converters this DAO needs. There are none, because every column maps straight
   * to a string, number or 1/0 flag.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Inserts all entities in one transaction and returns one row id per entity, in list order. An
   * entity skipped by OR IGNORE gets -1 in its slot. Any exception ends the transaction without a
   * commit, which rolls back the rows already inserted.
   */
  @Override
  public List<Long> insertAlbums(@NonNull final List<AlbumEntity> list) {
    // This Room check fails if the blocking call is made from inside a suspending coroutine
    // transaction.
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Runs the shared insert statement once per entity, binding each through the adapter's bind.
      final List<Long> _result = this.__insertionAdapterOfAlbumEntity.insertAndReturnIdsList(list);
      // Marks the transaction for commit. The endTransaction call in finally commits only when
      // this line was reached.
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  /**
   * Updates each entity's row by album_id inside one transaction. If the update statement throws
   * for one entity, the updates already applied for the others roll back too.
   */
  @Override
  public void updateAlbums(@NonNull final List<AlbumEntity> list) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // handleMultiple runs the update once per entity. The count of changed rows it produces is
      // discarded.
      this.__updateAdapterOfAlbumEntity.handleMultiple(list);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  /**
   * Mark step of a mark-and-sweep: clears is_exist for every album of one ownership kind. For
   * example, isMyOwn = true binds 1 and flags all own albums. A flagged row that is later
   * rewritten with is_exist 1 is spared by deleteNonExistingAlbums.
   */
  @Override
  public void markAlbumsAsNotExist(final boolean isMyOwn) {
    this.__db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. It is bound before the transaction starts
    // and handed back through release in finally so that later calls reuse it.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfMarkAlbumsAsNotExist.acquire();
    int _argIndex = 1;
    final int _tmp = isMyOwn ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    this.__db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows affected, which this method ignores.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      // Released only after endTransaction, so the statement is never handed out again while still
      // in use here.
      this.__preparedStmtOfMarkAlbumsAsNotExist.release(_stmt);
    }
  }

  /**
   * Deletes every album row in one transaction. photo_to_album and shared_link rows are not
   * touched.
   */
  @Override
  public void deleteAll() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Sweep step: deletes every album still flagged is_exist = 0. Run
   * _deleteLinksToNonExistingAlbums first. Once these albums are gone, that query sees NULL for
   * their links and keeps them.
   */
  @Override
  public void deleteNonExistingAlbums() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteNonExistingAlbums.acquire();
    this.__db.beginTransaction();
    try {
      // Runs inside its own transaction, so either all flagged albums go or none do.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteNonExistingAlbums.release(_stmt);
    }
  }

  /**
   * Deletes links to albums flagged as not existing. It must run while those album rows are still
   * present, that is, before deleteNonExistingAlbums.
   */
  @Override
  public void _deleteLinksToNonExistingAlbums() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOf_deleteLinksToNonExistingAlbums.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOf_deleteLinksToNonExistingAlbums.release(_stmt);
    }
  }

  /**
   * Binds albumId once, up front. The Flow then reruns the callable against that same bound query
   * whenever one of the five listed tables changes. Each run emits the rebuilt kit, or null when
   * no album has that id.
   */
  @Override
  public Flow<AlbumKitDto> createAlbumKitFlow(final String albumId) {
    final String _sql = "SELECT * FROM album WHERE album.album_id = ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (albumId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumId);
    }
    // true runs the callable in a transaction context. The table list covers every table the
    // relation fetches read, so a change to a photo attribute or a shared link also produces a new
    // emission.
    return CoroutinesRoom.createFlow(__db, true, new String[] {"photo_attr","photo_master","photo_to_album","shared_link","album"}, new Callable<AlbumKitDto>() {
      @Override
      @Nullable
      public AlbumKitDto call() throws Exception {
        // The transaction keeps the album row and the nested relation queries on one consistent
        // state. setTransactionSuccessful is reached only after the kit is fully built.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true);
          try {
            // Indexes are looked up by name because the query uses SELECT *. A missing column
            // throws instead of silently reading the wrong one.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_created_at");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_updated_at");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "album_type");
            final int _cursorIndexOfSmartAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "smart_algorithm");
            final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count");
            final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_photo_created_at");
            final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_photo_created_at");
            final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_hash");
            final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_edit");
            final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_link");
            final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
            final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "share_link");
            final int _cursorIndexOfSetShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "set_share_link");
            final int _cursorIndexOfItemsLink = CursorUtil.getColumnIndexOrThrow(_cursor, "items_link");
            final int _cursorIndexOfOperationLink = CursorUtil.getColumnIndexOrThrow(_cursor, "operations_link");
            final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
            final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own");
            final ArrayMap<String, ArrayList<PhotoToAlbumDto>> _collectionPhotos = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>();
            final ArrayMap<String, SharedLinkEntity> _collectionSharedLink = new ArrayMap<String, SharedLinkEntity>();
            // First pass: registers one empty photo list and one null shared-link slot for each
            // album id the query returns.
            while (_cursor.moveToNext()) {
              final String _tmpKey;
              _tmpKey = _cursor.getString(_cursorIndexOfId);
              // getOrDefault keeps a repeated id on a single shared list instead of replacing it.
              ArrayList<PhotoToAlbumDto> _tmpPhotosCollection = _collectionPhotos.getOrDefault(_tmpKey, null);
              if (_tmpPhotosCollection == null) {
                _tmpPhotosCollection = new ArrayList<PhotoToAlbumDto>();
                _collectionPhotos.put(_tmpKey, _tmpPhotosCollection);
              }
              final String _tmpKey_1;
              _tmpKey_1 = _cursor.getString(_cursorIndexOfId);
              _collectionSharedLink.put(_tmpKey_1, null);
            }
            // Rewinds before the relation fetches. moveToFirst below then returns to the album row
            // itself.
            _cursor.moveToPosition(-1);
            // Fills each album's list with its photo_to_album links, each carrying its photo and
            // that photo's attribute.
            __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_collectionPhotos);
            // Replaces each null slot with that album's shared_link row, where one exists.
            __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_collectionSharedLink);
            final AlbumKitDto _result;
            // Only the first row is used. An empty cursor means no album has that id, and the Flow
            // emits null.
            if (_cursor.moveToFirst()) {
              final AlbumEntity _tmpAlbum;
              final boolean _tmp;
              // The album is null only if every one of its 19 columns is NULL. Otherwise NULL
              // primitives are read as 0 or false.
              _tmp = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfSmartAlgorithm) && _cursor.isNull(_cursorIndexOfPhotoCount) && _cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && _cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && _cursor.isNull(_cursorIndexOfSharedHash) && _cursor.isNull(_cursorIndexOfSharedForEdit) && _cursor.isNull(_cursorIndexOfSharedLink) && _cursor.isNull(_cursorIndexOfSelfLink) && _cursor.isNull(_cursorIndexOfShareLink) && _cursor.isNull(_cursorIndexOfSetShareLink) && _cursor.isNull(_cursorIndexOfItemsLink) && _cursor.isNull(_cursorIndexOfOperationLink) && _cursor.isNull(_cursorIndexOfIsExist) && _cursor.isNull(_cursorIndexOfIsMyOwn);
              if (_tmp) {
                _tmpAlbum = null;
              } else {
                final String _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                  _tmpId = null;
                } else {
                  _tmpId = _cursor.getString(_cursorIndexOfId);
                }
                final long _tmpCreatedAt;
                _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                final long _tmpUpdatedAt;
                _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                final String _tmpDescription;
                if (_cursor.isNull(_cursorIndexOfDescription)) {
                  _tmpDescription = null;
                } else {
                  _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                }
                final String _tmpType;
                if (_cursor.isNull(_cursorIndexOfType)) {
                  _tmpType = null;
                } else {
                  _tmpType = _cursor.getString(_cursorIndexOfType);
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
                final boolean _tmpIsSharedForEdit;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSharedForEdit);
                // shared_edit, like every flag here, is true for any non-zero stored value.
                _tmpIsSharedForEdit = _tmp_1 != 0;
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
                final String _tmpOperationLink;
                if (_cursor.isNull(_cursorIndexOfOperationLink)) {
                  _tmpOperationLink = null;
                } else {
                  _tmpOperationLink = _cursor.getString(_cursorIndexOfOperationLink);
                }
                final boolean _tmpIsExist;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsExist);
                _tmpIsExist = _tmp_2 != 0;
                final boolean _tmpIsMyOwn;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyOwn);
                _tmpIsMyOwn = _tmp_3 != 0;
                _tmpAlbum = new AlbumEntity(_tmpId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpType,_tmpSmartAlgorithm,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpSelfLink,_tmpShareLink,_tmpSetShareLink,_tmpItemsLink,_tmpOperationLink,_tmpIsExist,_tmpIsMyOwn);
              }
              ArrayList<PhotoToAlbumDto> _tmpPhotosCollection_1;
              // Falls back to an empty list, so the kit's photo list is never null.
              _tmpPhotosCollection_1 = _collectionPhotos.getOrDefault(_cursor.getString(_cursorIndexOfId), null);
              if (_tmpPhotosCollection_1 == null) {
                _tmpPhotosCollection_1 = new ArrayList<PhotoToAlbumDto>();
              }
              SharedLinkEntity _tmpSharedLinkCollection;
              // May be null: an album with no shared_link row gets a kit without a shared link.
              _tmpSharedLinkCollection = _collectionSharedLink.getOrDefault(_cursor.getString(_cursorIndexOfId), null);
              _result = new AlbumKitDto(_tmpAlbum,_tmpPhotosCollection_1,_tmpSharedLinkCollection);
            } else {
              _result = null;
            }
            // Commits the read transaction only after the kit has been built without an exception.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Returns the bound query to Room's pool when the callable is garbage-collected. Until then,
      // the Flow may rerun it at any time.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Pages over albums of the given types and ownership, most recent album_updated_at first. Each
   * page becomes kits in convertRows, using the same two-pass relation loading as the single-album
   * reads.
   */
  @Override
  public PagingSource<Integer, AlbumKitDto> getAlbumKitListPagingSource(final boolean isMyOwn,
      @NonNull final List<String> listOfTypes) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM album\n"
            + "        WHERE album.album_type IN (");
    // One placeholder per type. An empty list gives IN (), which SQLite treats as matching
    // nothing, so the source yields no albums.
    final int _inputSize = listOfTypes.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND album.is_my_own = ?\n"
            + "        ORDER BY album.album_updated_at DESC\n"
            + "    ");
    final String _sql = _stringBuilder.toString();
    // Example: types [a, b] with isMyOwn true give 3 arguments, with 'a' at 1, 'b' at 2 and the
    // value 1 at position 3.
    final int _argCount = 0 + _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : listOfTypes) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Resets the index to just past the type list, which is the position of is_my_own = ?.
    _argIndex = 1 + _inputSize;
    final int _tmp = isMyOwn ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // LimitOffsetPagingSource loads the statement's rows one page at a time and invalidates itself
    // when any of the five tables changes, so edits to photos or shared links also refresh the
    // list.
    return new LimitOffsetPagingSource<AlbumKitDto>(_statement, __db, "photo_attr","photo_master","photo_to_album","shared_link","album") {
      @Override
      @NonNull
      public List<AlbumKitDto> convertRows(@NonNull final Cursor statementCursor) {
        // The paging source hands over a cursor that only steps forward; a copy can rewind for
        // the second pass below.
        final Cursor cursor = PagingCursors.rewindable(statementCursor);
        // Looked up by name once per page, before either pass over the rows.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "album_id");
        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_created_at");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_updated_at");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "album_description");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "album_type");
        final int _cursorIndexOfSmartAlgorithm = CursorUtil.getColumnIndexOrThrow(cursor, "smart_algorithm");
        final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(cursor, "photo_count");
        final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "first_photo_created_at");
        final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "last_photo_created_at");
        final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(cursor, "shared_hash");
        final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(cursor, "shared_edit");
        final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(cursor, "shared_link");
        final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(cursor, "self_link");
        final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(cursor, "share_link");
        final int _cursorIndexOfSetShareLink = CursorUtil.getColumnIndexOrThrow(cursor, "set_share_link");
        final int _cursorIndexOfItemsLink = CursorUtil.getColumnIndexOrThrow(cursor, "items_link");
        final int _cursorIndexOfOperationLink = CursorUtil.getColumnIndexOrThrow(cursor, "operations_link");
        final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(cursor, "is_exist");
        final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(cursor, "is_my_own");
        final ArrayMap<String, ArrayList<PhotoToAlbumDto>> _collectionPhotos = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>();
        final ArrayMap<String, SharedLinkEntity> _collectionSharedLink = new ArrayMap<String, SharedLinkEntity>();
        // First pass over the page: one empty photo list and one null shared-link slot for each
        // album id.
        while (cursor.moveToNext()) {
          final String _tmpKey;
          _tmpKey = cursor.getString(_cursorIndexOfId);
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection = _collectionPhotos.getOrDefault(_tmpKey, null);
          if (_tmpPhotosCollection == null) {
            _tmpPhotosCollection = new ArrayList<PhotoToAlbumDto>();
            _collectionPhotos.put(_tmpKey, _tmpPhotosCollection);
          }
          final String _tmpKey_1;
          _tmpKey_1 = cursor.getString(_cursorIndexOfId);
          _collectionSharedLink.put(_tmpKey_1, null);
        }
        // Rewinds so the second pass starts at the first row of the page.
        cursor.moveToPosition(-1);
        // Loads links, photos and attributes for every album of this page in as few queries as the
        // 999-key chunking allows.
        __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_collectionPhotos);
        __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_collectionSharedLink);
        // The page's row count is only the initial capacity. Exactly one kit is added per row.
        final List<AlbumKitDto> _result = new ArrayList<AlbumKitDto>(cursor.getCount());
        while(cursor.moveToNext()) {
          final AlbumKitDto _item_1;
          final AlbumEntity _tmpAlbum;
          final boolean _tmp_1;
          // The album is null only if every one of its columns is NULL.
          _tmp_1 = cursor.isNull(_cursorIndexOfId) && cursor.isNull(_cursorIndexOfCreatedAt) && cursor.isNull(_cursorIndexOfUpdatedAt) && cursor.isNull(_cursorIndexOfDescription) && cursor.isNull(_cursorIndexOfType) && cursor.isNull(_cursorIndexOfSmartAlgorithm) && cursor.isNull(_cursorIndexOfPhotoCount) && cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && cursor.isNull(_cursorIndexOfSharedHash) && cursor.isNull(_cursorIndexOfSharedForEdit) && cursor.isNull(_cursorIndexOfSharedLink) && cursor.isNull(_cursorIndexOfSelfLink) && cursor.isNull(_cursorIndexOfShareLink) && cursor.isNull(_cursorIndexOfSetShareLink) && cursor.isNull(_cursorIndexOfItemsLink) && cursor.isNull(_cursorIndexOfOperationLink) && cursor.isNull(_cursorIndexOfIsExist) && cursor.isNull(_cursorIndexOfIsMyOwn);
          if (_tmp_1) {
            _tmpAlbum = null;
          } else {
            final String _tmpId;
            if (cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = cursor.getString(_cursorIndexOfId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpDescription;
            if (cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpType;
            if (cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = cursor.getString(_cursorIndexOfType);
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
            final boolean _tmpIsSharedForEdit;
            final int _tmp_2;
            _tmp_2 = cursor.getInt(_cursorIndexOfSharedForEdit);
            _tmpIsSharedForEdit = _tmp_2 != 0;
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
            final String _tmpOperationLink;
            if (cursor.isNull(_cursorIndexOfOperationLink)) {
              _tmpOperationLink = null;
            } else {
              _tmpOperationLink = cursor.getString(_cursorIndexOfOperationLink);
            }
            final boolean _tmpIsExist;
            final int _tmp_3;
            _tmp_3 = cursor.getInt(_cursorIndexOfIsExist);
            _tmpIsExist = _tmp_3 != 0;
            final boolean _tmpIsMyOwn;
            final int _tmp_4;
            _tmp_4 = cursor.getInt(_cursorIndexOfIsMyOwn);
            _tmpIsMyOwn = _tmp_4 != 0;
            _tmpAlbum = new AlbumEntity(_tmpId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpType,_tmpSmartAlgorithm,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpSelfLink,_tmpShareLink,_tmpSetShareLink,_tmpItemsLink,_tmpOperationLink,_tmpIsExist,_tmpIsMyOwn);
          }
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection_1;
          // An album with no registered list falls back to an empty one, so no kit carries a null
          // photo list.
          _tmpPhotosCollection_1 = _collectionPhotos.getOrDefault(cursor.getString(_cursorIndexOfId), null);
          if (_tmpPhotosCollection_1 == null) {
            _tmpPhotosCollection_1 = new ArrayList<PhotoToAlbumDto>();
          }
          SharedLinkEntity _tmpSharedLinkCollection;
          // Null when this album has no shared_link row.
          _tmpSharedLinkCollection = _collectionSharedLink.getOrDefault(cursor.getString(_cursorIndexOfId), null);
          _item_1 = new AlbumKitDto(_tmpAlbum,_tmpPhotosCollection_1,_tmpSharedLinkCollection);
          _result.add(_item_1);
        }
        // One kit per page row, in the query's album_updated_at order.
        return _result;
      }
    };
  }

  /**
   * Like the list above, but filtered by smart_algorithm instead of ownership. LIMIT ? caps the
   * rows the query itself yields at itemCount, however many pages are requested.
   */
  @Override
  public PagingSource<Integer, AlbumKitDto> getAlbumKitListPagingSourceByTypesAndSmartAlgorithms(
      final int itemCount, @NonNull final List<String> listOfTypes,
      @NonNull final List<String> listOfSmAlgorithms) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM album\n"
            + "        WHERE album.album_type IN (");
    final int _inputSize = listOfTypes.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND album.smart_algorithm IN (");
    final int _inputSize_1 = listOfSmAlgorithms.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")\n"
            + "        ORDER BY album.album_updated_at DESC\n"
            + "        LIMIT ?\n"
            + "    ");
    final String _sql = _stringBuilder.toString();
    // Example: 2 types and 3 algorithms bind the types at 1 and 2, the algorithms at 3 to 5, and
    // itemCount at 6, so _argCount = 2 + 3 + 1 = 6.
    final int _argCount = 0 + _inputSize + _inputSize_1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : listOfTypes) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The algorithm list starts right after the types, at 1 + the type count.
    _argIndex = 1 + _inputSize;
    for (String _item_1 : listOfSmAlgorithms) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex++;
    }
    // Position of LIMIT ?, after both lists.
    _argIndex = 1 + _inputSize + _inputSize_1;
    // SQLite reads a negative LIMIT as no limit at all, and LIMIT 0 returns no rows.
    _statement.bindLong(_argIndex, itemCount);
    // Watches the same five tables as the other sources, so relation changes refresh this capped
    // list too.
    return new LimitOffsetPagingSource<AlbumKitDto>(_statement, __db, "photo_attr","photo_master","photo_to_album","shared_link","album") {
      @Override
      @NonNull
      public List<AlbumKitDto> convertRows(@NonNull final Cursor statementCursor) {
        // The paging source hands over a cursor that only steps forward; a copy can rewind for
        // the second pass below.
        final Cursor cursor = PagingCursors.rewindable(statementCursor);
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "album_id");
        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_created_at");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_updated_at");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "album_description");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "album_type");
        final int _cursorIndexOfSmartAlgorithm = CursorUtil.getColumnIndexOrThrow(cursor, "smart_algorithm");
        final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(cursor, "photo_count");
        final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "first_photo_created_at");
        final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "last_photo_created_at");
        final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(cursor, "shared_hash");
        final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(cursor, "shared_edit");
        final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(cursor, "shared_link");
        final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(cursor, "self_link");
        final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(cursor, "share_link");
        final int _cursorIndexOfSetShareLink = CursorUtil.getColumnIndexOrThrow(cursor, "set_share_link");
        final int _cursorIndexOfItemsLink = CursorUtil.getColumnIndexOrThrow(cursor, "items_link");
        final int _cursorIndexOfOperationLink = CursorUtil.getColumnIndexOrThrow(cursor, "operations_link");
        final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(cursor, "is_exist");
        final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(cursor, "is_my_own");
        final ArrayMap<String, ArrayList<PhotoToAlbumDto>> _collectionPhotos = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>();
        final ArrayMap<String, SharedLinkEntity> _collectionSharedLink = new ArrayMap<String, SharedLinkEntity>();
        // First pass: registers each album id for the two relation fetches.
        while (cursor.moveToNext()) {
          final String _tmpKey;
          _tmpKey = cursor.getString(_cursorIndexOfId);
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection = _collectionPhotos.getOrDefault(_tmpKey, null);
          if (_tmpPhotosCollection == null) {
            _tmpPhotosCollection = new ArrayList<PhotoToAlbumDto>();
            _collectionPhotos.put(_tmpKey, _tmpPhotosCollection);
          }
          final String _tmpKey_1;
          _tmpKey_1 = cursor.getString(_cursorIndexOfId);
          _collectionSharedLink.put(_tmpKey_1, null);
        }
        // Rewinds so kit building below starts from the first row.
        cursor.moveToPosition(-1);
        // Fills the registered lists in place, appending one dto per link row.
        __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_collectionPhotos);
        __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_collectionSharedLink);
        // Capacity comes from the row count; the loop adds exactly one kit per row.
        final List<AlbumKitDto> _result = new ArrayList<AlbumKitDto>(cursor.getCount());
        while(cursor.moveToNext()) {
          final AlbumKitDto _item_2;
          final AlbumEntity _tmpAlbum;
          final boolean _tmp;
          // A null album results only when all columns are NULL.
          _tmp = cursor.isNull(_cursorIndexOfId) && cursor.isNull(_cursorIndexOfCreatedAt) && cursor.isNull(_cursorIndexOfUpdatedAt) && cursor.isNull(_cursorIndexOfDescription) && cursor.isNull(_cursorIndexOfType) && cursor.isNull(_cursorIndexOfSmartAlgorithm) && cursor.isNull(_cursorIndexOfPhotoCount) && cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && cursor.isNull(_cursorIndexOfSharedHash) && cursor.isNull(_cursorIndexOfSharedForEdit) && cursor.isNull(_cursorIndexOfSharedLink) && cursor.isNull(_cursorIndexOfSelfLink) && cursor.isNull(_cursorIndexOfShareLink) && cursor.isNull(_cursorIndexOfSetShareLink) && cursor.isNull(_cursorIndexOfItemsLink) && cursor.isNull(_cursorIndexOfOperationLink) && cursor.isNull(_cursorIndexOfIsExist) && cursor.isNull(_cursorIndexOfIsMyOwn);
          if (_tmp) {
            _tmpAlbum = null;
          } else {
            final String _tmpId;
            if (cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = cursor.getString(_cursorIndexOfId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpDescription;
            if (cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpType;
            if (cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = cursor.getString(_cursorIndexOfType);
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
            final boolean _tmpIsSharedForEdit;
            final int _tmp_2;
            _tmp_2 = cursor.getInt(_cursorIndexOfSharedForEdit);
            _tmpIsSharedForEdit = _tmp_2 != 0;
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
            final String _tmpOperationLink;
            if (cursor.isNull(_cursorIndexOfOperationLink)) {
              _tmpOperationLink = null;
            } else {
              _tmpOperationLink = cursor.getString(_cursorIndexOfOperationLink);
            }
            final boolean _tmpIsExist;
            final int _tmp_3;
            _tmp_3 = cursor.getInt(_cursorIndexOfIsExist);
            _tmpIsExist = _tmp_3 != 0;
            final boolean _tmpIsMyOwn;
            final int _tmp_4;
            _tmp_4 = cursor.getInt(_cursorIndexOfIsMyOwn);
            _tmpIsMyOwn = _tmp_4 != 0;
            _tmpAlbum = new AlbumEntity(_tmpId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpType,_tmpSmartAlgorithm,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpSelfLink,_tmpShareLink,_tmpSetShareLink,_tmpItemsLink,_tmpOperationLink,_tmpIsExist,_tmpIsMyOwn);
          }
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection_1;
          // Empty-list fallback keeps the kit's photo list non-null.
          _tmpPhotosCollection_1 = _collectionPhotos.getOrDefault(cursor.getString(_cursorIndexOfId), null);
          if (_tmpPhotosCollection_1 == null) {
            _tmpPhotosCollection_1 = new ArrayList<PhotoToAlbumDto>();
          }
          SharedLinkEntity _tmpSharedLinkCollection;
          // No shared_link row leaves this null.
          _tmpSharedLinkCollection = _collectionSharedLink.getOrDefault(cursor.getString(_cursorIndexOfId), null);
          _item_2 = new AlbumKitDto(_tmpAlbum,_tmpPhotosCollection_1,_tmpSharedLinkCollection);
          _result.add(_item_2);
        }
        return _result;
      }
    };
  }

  /**
   * Same filter as the overload above, but without a LIMIT, so paging can reach every matching
   * album.
   */
  @Override
  public PagingSource<Integer, AlbumKitDto> getAlbumKitListPagingSourceByTypesAndSmartAlgorithms(
      @NonNull final List<String> listOfTypes, @NonNull final List<String> listOfSmAlgorithms) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM album\n"
            + "        WHERE album.album_type IN (");
    final int _inputSize = listOfTypes.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND album.smart_algorithm IN (");
    final int _inputSize_1 = listOfSmAlgorithms.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")\n"
            + "        ORDER BY album.album_updated_at DESC\n"
            + "    ");
    final String _sql = _stringBuilder.toString();
    // Example: 1 type and 2 algorithms give 3 arguments, the type at 1 and the algorithms at 2 and
    // 3. An empty list on either side yields no rows.
    final int _argCount = 0 + _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : listOfTypes) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Algorithms start right after the types.
    _argIndex = 1 + _inputSize;
    for (String _item_1 : listOfSmAlgorithms) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex++;
    }
    // Invalidated by changes to any of the five tables, like the other sources.
    return new LimitOffsetPagingSource<AlbumKitDto>(_statement, __db, "photo_attr","photo_master","photo_to_album","shared_link","album") {
      @Override
      @NonNull
      public List<AlbumKitDto> convertRows(@NonNull final Cursor statementCursor) {
        // The paging source hands over a cursor that only steps forward; a copy can rewind for
        // the second pass below.
        final Cursor cursor = PagingCursors.rewindable(statementCursor);
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "album_id");
        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_created_at");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_updated_at");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "album_description");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "album_type");
        final int _cursorIndexOfSmartAlgorithm = CursorUtil.getColumnIndexOrThrow(cursor, "smart_algorithm");
        final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(cursor, "photo_count");
        final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "first_photo_created_at");
        final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "last_photo_created_at");
        final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(cursor, "shared_hash");
        final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(cursor, "shared_edit");
        final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(cursor, "shared_link");
        final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(cursor, "self_link");
        final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(cursor, "share_link");
        final int _cursorIndexOfSetShareLink = CursorUtil.getColumnIndexOrThrow(cursor, "set_share_link");
        final int _cursorIndexOfItemsLink = CursorUtil.getColumnIndexOrThrow(cursor, "items_link");
        final int _cursorIndexOfOperationLink = CursorUtil.getColumnIndexOrThrow(cursor, "operations_link");
        final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(cursor, "is_exist");
        final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(cursor, "is_my_own");
        final ArrayMap<String, ArrayList<PhotoToAlbumDto>> _collectionPhotos = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>();
        final ArrayMap<String, SharedLinkEntity> _collectionSharedLink = new ArrayMap<String, SharedLinkEntity>();
        // First pass: one list and one shared-link slot per album id on this page.
        while (cursor.moveToNext()) {
          final String _tmpKey;
          _tmpKey = cursor.getString(_cursorIndexOfId);
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection = _collectionPhotos.getOrDefault(_tmpKey, null);
          if (_tmpPhotosCollection == null) {
            _tmpPhotosCollection = new ArrayList<PhotoToAlbumDto>();
            _collectionPhotos.put(_tmpKey, _tmpPhotosCollection);
          }
          final String _tmpKey_1;
          _tmpKey_1 = cursor.getString(_cursorIndexOfId);
          _collectionSharedLink.put(_tmpKey_1, null);
        }
        // Rewinds before the relation fetches so the second pass sees every row.
        cursor.moveToPosition(-1);
        // Loads each album's links, photos and attributes before any kit is built.
        __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_collectionPhotos);
        __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_collectionSharedLink);
        // One kit is appended per row below.
        final List<AlbumKitDto> _result = new ArrayList<AlbumKitDto>(cursor.getCount());
        while(cursor.moveToNext()) {
          final AlbumKitDto _item_2;
          final AlbumEntity _tmpAlbum;
          final boolean _tmp;
          // The album is null only when every column is NULL.
          _tmp = cursor.isNull(_cursorIndexOfId) && cursor.isNull(_cursorIndexOfCreatedAt) && cursor.isNull(_cursorIndexOfUpdatedAt) && cursor.isNull(_cursorIndexOfDescription) && cursor.isNull(_cursorIndexOfType) && cursor.isNull(_cursorIndexOfSmartAlgorithm) && cursor.isNull(_cursorIndexOfPhotoCount) && cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && cursor.isNull(_cursorIndexOfSharedHash) && cursor.isNull(_cursorIndexOfSharedForEdit) && cursor.isNull(_cursorIndexOfSharedLink) && cursor.isNull(_cursorIndexOfSelfLink) && cursor.isNull(_cursorIndexOfShareLink) && cursor.isNull(_cursorIndexOfSetShareLink) && cursor.isNull(_cursorIndexOfItemsLink) && cursor.isNull(_cursorIndexOfOperationLink) && cursor.isNull(_cursorIndexOfIsExist) && cursor.isNull(_cursorIndexOfIsMyOwn);
          if (_tmp) {
            _tmpAlbum = null;
          } else {
            final String _tmpId;
            if (cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = cursor.getString(_cursorIndexOfId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpDescription;
            if (cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpType;
            if (cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = cursor.getString(_cursorIndexOfType);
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
            final boolean _tmpIsSharedForEdit;
            final int _tmp_2;
            _tmp_2 = cursor.getInt(_cursorIndexOfSharedForEdit);
            _tmpIsSharedForEdit = _tmp_2 != 0;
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
            final String _tmpOperationLink;
            if (cursor.isNull(_cursorIndexOfOperationLink)) {
              _tmpOperationLink = null;
            } else {
              _tmpOperationLink = cursor.getString(_cursorIndexOfOperationLink);
            }
            final boolean _tmpIsExist;
            final int _tmp_3;
            _tmp_3 = cursor.getInt(_cursorIndexOfIsExist);
            _tmpIsExist = _tmp_3 != 0;
            final boolean _tmpIsMyOwn;
            final int _tmp_4;
            _tmp_4 = cursor.getInt(_cursorIndexOfIsMyOwn);
            _tmpIsMyOwn = _tmp_4 != 0;
            _tmpAlbum = new AlbumEntity(_tmpId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpType,_tmpSmartAlgorithm,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpSelfLink,_tmpShareLink,_tmpSetShareLink,_tmpItemsLink,_tmpOperationLink,_tmpIsExist,_tmpIsMyOwn);
          }
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection_1;
          // An empty list stands in when no list was registered for this id.
          _tmpPhotosCollection_1 = _collectionPhotos.getOrDefault(cursor.getString(_cursorIndexOfId), null);
          if (_tmpPhotosCollection_1 == null) {
            _tmpPhotosCollection_1 = new ArrayList<PhotoToAlbumDto>();
          }
          SharedLinkEntity _tmpSharedLinkCollection;
          // Null for an album without a shared_link row.
          _tmpSharedLinkCollection = _collectionSharedLink.getOrDefault(cursor.getString(_cursorIndexOfId), null);
          _item_2 = new AlbumKitDto(_tmpAlbum,_tmpPhotosCollection_1,_tmpSharedLinkCollection);
          _result.add(_item_2);
        }
        return _result;
      }
    };
  }

  /**
   * Pages over every album not owned by the user, most recent album_updated_at first. It takes no
   * arguments and uses the same kit conversion as the other sources.
   */
  @Override
  public PagingSource<Integer, AlbumKitDto> getAlbumKitSharedWithMeListPagingSource() {
    // is_my_own = 0 does not match rows whose flag is NULL.
    final String _sql = "SELECT * FROM album WHERE album.is_my_own = 0\n"
            + "        ORDER BY album.album_updated_at DESC\n"
            + "    ";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // Refreshes whenever any of the five tables changes.
    return new LimitOffsetPagingSource<AlbumKitDto>(_statement, __db, "photo_attr","photo_master","photo_to_album","shared_link","album") {
      @Override
      @NonNull
      public List<AlbumKitDto> convertRows(@NonNull final Cursor statementCursor) {
        // The paging source hands over a cursor that only steps forward; a copy can rewind for
        // the second pass below.
        final Cursor cursor = PagingCursors.rewindable(statementCursor);
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "album_id");
        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_created_at");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_updated_at");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "album_description");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "album_type");
        final int _cursorIndexOfSmartAlgorithm = CursorUtil.getColumnIndexOrThrow(cursor, "smart_algorithm");
        final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(cursor, "photo_count");
        final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "first_photo_created_at");
        final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "last_photo_created_at");
        final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(cursor, "shared_hash");
        final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(cursor, "shared_edit");
        final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(cursor, "shared_link");
        final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(cursor, "self_link");
        final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(cursor, "share_link");
        final int _cursorIndexOfSetShareLink = CursorUtil.getColumnIndexOrThrow(cursor, "set_share_link");
        final int _cursorIndexOfItemsLink = CursorUtil.getColumnIndexOrThrow(cursor, "items_link");
        final int _cursorIndexOfOperationLink = CursorUtil.getColumnIndexOrThrow(cursor, "operations_link");
        final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(cursor, "is_exist");
        final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(cursor, "is_my_own");
        final ArrayMap<String, ArrayList<PhotoToAlbumDto>> _collectionPhotos = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>();
        final ArrayMap<String, SharedLinkEntity> _collectionSharedLink = new ArrayMap<String, SharedLinkEntity>();
        // First pass: registers each album id for the relation fetches.
        while (cursor.moveToNext()) {
          final String _tmpKey;
          _tmpKey = cursor.getString(_cursorIndexOfId);
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection = _collectionPhotos.getOrDefault(_tmpKey, null);
          if (_tmpPhotosCollection == null) {
            _tmpPhotosCollection = new ArrayList<PhotoToAlbumDto>();
            _collectionPhotos.put(_tmpKey, _tmpPhotosCollection);
          }
          final String _tmpKey_1;
          _tmpKey_1 = cursor.getString(_cursorIndexOfId);
          _collectionSharedLink.put(_tmpKey_1, null);
        }
        // Rewinds for the second pass.
        cursor.moveToPosition(-1);
        // Fills link lists, then shared links, for the whole page.
        __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_collectionPhotos);
        __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_collectionSharedLink);
        final List<AlbumKitDto> _result = new ArrayList<AlbumKitDto>(cursor.getCount());
        while(cursor.moveToNext()) {
          final AlbumKitDto _item;
          final AlbumEntity _tmpAlbum;
          final boolean _tmp;
          // The album is null only if all 19 columns are NULL.
          _tmp = cursor.isNull(_cursorIndexOfId) && cursor.isNull(_cursorIndexOfCreatedAt) && cursor.isNull(_cursorIndexOfUpdatedAt) && cursor.isNull(_cursorIndexOfDescription) && cursor.isNull(_cursorIndexOfType) && cursor.isNull(_cursorIndexOfSmartAlgorithm) && cursor.isNull(_cursorIndexOfPhotoCount) && cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && cursor.isNull(_cursorIndexOfSharedHash) && cursor.isNull(_cursorIndexOfSharedForEdit) && cursor.isNull(_cursorIndexOfSharedLink) && cursor.isNull(_cursorIndexOfSelfLink) && cursor.isNull(_cursorIndexOfShareLink) && cursor.isNull(_cursorIndexOfSetShareLink) && cursor.isNull(_cursorIndexOfItemsLink) && cursor.isNull(_cursorIndexOfOperationLink) && cursor.isNull(_cursorIndexOfIsExist) && cursor.isNull(_cursorIndexOfIsMyOwn);
          if (_tmp) {
            _tmpAlbum = null;
          } else {
            final String _tmpId;
            if (cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = cursor.getString(_cursorIndexOfId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpDescription;
            if (cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpType;
            if (cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = cursor.getString(_cursorIndexOfType);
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
            final boolean _tmpIsSharedForEdit;
            final int _tmp_1;
            _tmp_1 = cursor.getInt(_cursorIndexOfSharedForEdit);
            _tmpIsSharedForEdit = _tmp_1 != 0;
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
            final String _tmpOperationLink;
            if (cursor.isNull(_cursorIndexOfOperationLink)) {
              _tmpOperationLink = null;
            } else {
              _tmpOperationLink = cursor.getString(_cursorIndexOfOperationLink);
            }
            final boolean _tmpIsExist;
            final int _tmp_2;
            _tmp_2 = cursor.getInt(_cursorIndexOfIsExist);
            _tmpIsExist = _tmp_2 != 0;
            final boolean _tmpIsMyOwn;
            final int _tmp_3;
            _tmp_3 = cursor.getInt(_cursorIndexOfIsMyOwn);
            _tmpIsMyOwn = _tmp_3 != 0;
            _tmpAlbum = new AlbumEntity(_tmpId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpType,_tmpSmartAlgorithm,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpSelfLink,_tmpShareLink,_tmpSetShareLink,_tmpItemsLink,_tmpOperationLink,_tmpIsExist,_tmpIsMyOwn);
          }
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection_1;
          // Falls back to an empty list, never null.
          _tmpPhotosCollection_1 = _collectionPhotos.getOrDefault(cursor.getString(_cursorIndexOfId), null);
          if (_tmpPhotosCollection_1 == null) {
            _tmpPhotosCollection_1 = new ArrayList<PhotoToAlbumDto>();
          }
          SharedLinkEntity _tmpSharedLinkCollection;
          // Null when the album has no shared_link row.
          _tmpSharedLinkCollection = _collectionSharedLink.getOrDefault(cursor.getString(_cursorIndexOfId), null);
          _item = new AlbumKitDto(_tmpAlbum,_tmpPhotosCollection_1,_tmpSharedLinkCollection);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  /**
   * COUNT(*) always returns exactly one row, so the 0 branch only covers an empty cursor. A null
   * type binds NULL, and album_type = NULL matches nothing, so the count is 0.
   */
  @Override
  public int getAlbumCountByType(final String type) {
    final String _sql = "SELECT COUNT(*) FROM album WHERE album.album_type = ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    this.__db.assertNotSuspendingTransaction();
    // Runs outside any transaction; the count reflects the table at the moment of the query.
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
      // The query object goes back to Room's pool only after the cursor is closed.
      _statement.release();
    }
  }

  /**
   * Binding follows the SQL, not the parameter list. smart_algorithm is placeholder 1 and type is
   * placeholder 2, even though type comes first in the signature.
   */
  @Override
  public int getAlbumCountByTypeAndSmartAlgorithm(final String type, final String smartAlgorithm) {
    final String _sql = "SELECT COUNT(*) FROM album WHERE album.smart_algorithm = ?\n"
            + "        AND album.album_type = ?\n"
            + "    ";
    final int _argCount = 2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (smartAlgorithm == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, smartAlgorithm);
    }
    // Moves to the second placeholder, album_type.
    _argIndex = 2;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      // A null argument on either side makes its comparison never true, so the count is 0.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts albums with one smart_algorithm, across all types. A null argument gives 0.
   */
  @Override
  public int getAlbumCountBySmartAlgorithm(final String smartAlgorithm) {
    final String _sql = "SELECT COUNT(*) FROM album WHERE album.smart_algorithm = ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (smartAlgorithm == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, smartAlgorithm);
    }
    this.__db.assertNotSuspendingTransaction();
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
   * Compiles a fresh statement on each call because the number of placeholders depends on the list
   * size. It is not drawn from the shared statements built in the constructor. Only album rows are
   * deleted, and an empty list gives IN (), which deletes nothing.
   */
  @Override
  public void deleteAlbumsByIds(@NonNull final List<String> listOfIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM album WHERE album_id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, listOfIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiling and binding happen before the transaction. Only the execution runs inside it.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : listOfIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // Ids with no row are simply not matched. Duplicate ids in the list delete nothing extra.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Marks the listed albums as not existing, so a later deleteNonExistingAlbums removes them.
   * Compiles a statement sized to the list, as deleteAlbumsByIds does.
   */
  @Override
  public void markAlbumsAsNotExistByIds(@NonNull final List<String> listOfIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE album SET is_exist = 0 WHERE album_id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, listOfIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : listOfIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // Ids that match no row leave the table unchanged.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Flags own albums of the given types. IS 1 works like = here, and rows whose is_my_own is NULL
   * are not matched.
   */
  @Override
  public void markMyOwnAlbumsAsNotExistingByTypes(@NonNull final List<String> listOfTypes) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE album SET is_exist = 0 WHERE is_my_own IS 1 AND album_type IN (");
    StringUtil.appendPlaceholders(_stringBuilder, listOfTypes.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // A statement compiled per call, with one placeholder per type.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : listOfTypes) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // Runs in its own transaction, so all matching rows flip together.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Like markMyOwnAlbumsAsNotExistingByTypes, but only albums of this smart algorithm are flagged.
   */
  @Override
  public void markMyOwnAlbumsAsNotExistingByTypesAndSmartAlgorithm(@NonNull final List<String> listOfTypes,
      @NonNull final String smartAlgorithm) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // smart_algorithm = ? comes before the IN list in the SQL, so it takes placeholder 1.
    _stringBuilder.append("UPDATE album SET is_exist = 0 WHERE is_my_own IS 1 AND smart_algorithm = ? AND album_type IN (");
    StringUtil.appendPlaceholders(_stringBuilder, listOfTypes.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // Bound with no null branch, unlike the type values below. The parameter is marked @NonNull.
    _stmt.bindString(1, smartAlgorithm);
    // Types start at placeholder 2. For example, types [a, b] bind at 2 and 3.
    int _argIndex = 2;
    for (String _item : listOfTypes) {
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

  /**
   * Mirror of the own-albums version, matching rows with is_my_own IS 0. Rows whose flag is NULL
   * are again not matched.
   */
  @Override
  public void markNotMyOwnAlbumsAsNotExistingByTypes(@NonNull final List<String> listOfTypes) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE album SET is_exist = 0 WHERE is_my_own IS 0 AND album_type IN (");
    StringUtil.appendPlaceholders(_stringBuilder, listOfTypes.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : listOfTypes) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // Flags every matching shared album in a single transaction.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the first matching row as a plain AlbumEntity with no relations, or null if there is
   * none. It runs outside a transaction and has no all-NULL check, so any row found yields an
   * entity.
   */
  @Override
  public AlbumEntity getAlbumById(final String id) {
    final String _sql = "SELECT * FROM album WHERE album_id = ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // SELECT * is resolved by column name. A missing column throws rather than reading the wrong
      // one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_updated_at");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "album_type");
      final int _cursorIndexOfSmartAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "smart_algorithm");
      final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count");
      final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_photo_created_at");
      final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_photo_created_at");
      final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_hash");
      final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_edit");
      final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_link");
      final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
      final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "share_link");
      final int _cursorIndexOfSetShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "set_share_link");
      final int _cursorIndexOfItemsLink = CursorUtil.getColumnIndexOrThrow(_cursor, "items_link");
      final int _cursorIndexOfOperationLink = CursorUtil.getColumnIndexOrThrow(_cursor, "operations_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own");
      final AlbumEntity _result;
      // Only the first row is read. An empty cursor means the id is unknown, or was null, and
      // gives null.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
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
        final boolean _tmpIsSharedForEdit;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSharedForEdit);
        // shared_edit is true for any non-zero stored value.
        _tmpIsSharedForEdit = _tmp != 0;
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
        final String _tmpOperationLink;
        if (_cursor.isNull(_cursorIndexOfOperationLink)) {
          _tmpOperationLink = null;
        } else {
          _tmpOperationLink = _cursor.getString(_cursorIndexOfOperationLink);
        }
        final boolean _tmpIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp_1 != 0;
        final boolean _tmpIsMyOwn;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsMyOwn);
        _tmpIsMyOwn = _tmp_2 != 0;
        _result = new AlbumEntity(_tmpId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpType,_tmpSmartAlgorithm,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpSelfLink,_tmpShareLink,_tmpSetShareLink,_tmpItemsLink,_tmpOperationLink,_tmpIsExist,_tmpIsMyOwn);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released after the cursor closes, returning the query object to Room's pool.
      _statement.release();
    }
  }

  /**
   * Rows come back in SQLite's order, not the order of listOfIds. Ids with no row are left out,
   * and a repeated id still yields one entity. An empty list gives IN () and an empty result.
   */
  @Override
  public List<AlbumEntity> getAlbumByIds(@NonNull final List<String> listOfIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM album WHERE album_id IN (");
    final int _inputSize = listOfIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : listOfIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_updated_at");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "album_type");
      final int _cursorIndexOfSmartAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "smart_algorithm");
      final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count");
      final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_photo_created_at");
      final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_photo_created_at");
      final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_hash");
      final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_edit");
      final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_link");
      final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
      final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "share_link");
      final int _cursorIndexOfSetShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "set_share_link");
      final int _cursorIndexOfItemsLink = CursorUtil.getColumnIndexOrThrow(_cursor, "items_link");
      final int _cursorIndexOfOperationLink = CursorUtil.getColumnIndexOrThrow(_cursor, "operations_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own");
      // The cursor's count sizes the list; one entity is added per row.
      final List<AlbumEntity> _result = new ArrayList<AlbumEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AlbumEntity _item_1;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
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
        final boolean _tmpIsSharedForEdit;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSharedForEdit);
        _tmpIsSharedForEdit = _tmp != 0;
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
        final String _tmpOperationLink;
        if (_cursor.isNull(_cursorIndexOfOperationLink)) {
          _tmpOperationLink = null;
        } else {
          _tmpOperationLink = _cursor.getString(_cursorIndexOfOperationLink);
        }
        final boolean _tmpIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp_1 != 0;
        final boolean _tmpIsMyOwn;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsMyOwn);
        _tmpIsMyOwn = _tmp_2 != 0;
        // Each row always becomes an entity here; there is no all-NULL check on this path.
        _item_1 = new AlbumEntity(_tmpId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpType,_tmpSmartAlgorithm,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpSelfLink,_tmpShareLink,_tmpSetShareLink,_tmpItemsLink,_tmpOperationLink,_tmpIsExist,_tmpIsMyOwn);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Synchronous counterpart of the createAlbumKitFlow callable: same query and same relation
   * loading, but run once on the caller's thread, with the statement released right after.
   */
  @Override
  public AlbumKitDto getAlbumKitById(final String albumId) {
    final String _sql = "SELECT * FROM album WHERE album.album_id = ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (albumId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumId);
    }
    this.__db.assertNotSuspendingTransaction();
    // A transaction so the album row and its relation queries see one consistent state.
    this.__db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_created_at");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_updated_at");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "album_type");
        final int _cursorIndexOfSmartAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "smart_algorithm");
        final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count");
        final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_photo_created_at");
        final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_photo_created_at");
        final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_hash");
        final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_edit");
        final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_link");
        final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
        final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "share_link");
        final int _cursorIndexOfSetShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "set_share_link");
        final int _cursorIndexOfItemsLink = CursorUtil.getColumnIndexOrThrow(_cursor, "items_link");
        final int _cursorIndexOfOperationLink = CursorUtil.getColumnIndexOrThrow(_cursor, "operations_link");
        final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
        final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own");
        final ArrayMap<String, ArrayList<PhotoToAlbumDto>> _collectionPhotos = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>();
        final ArrayMap<String, SharedLinkEntity> _collectionSharedLink = new ArrayMap<String, SharedLinkEntity>();
        // First pass: registers the album id for the link and shared-link fetches.
        while (_cursor.moveToNext()) {
          final String _tmpKey;
          _tmpKey = _cursor.getString(_cursorIndexOfId);
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection = _collectionPhotos.getOrDefault(_tmpKey, null);
          if (_tmpPhotosCollection == null) {
            _tmpPhotosCollection = new ArrayList<PhotoToAlbumDto>();
            _collectionPhotos.put(_tmpKey, _tmpPhotosCollection);
          }
          final String _tmpKey_1;
          _tmpKey_1 = _cursor.getString(_cursorIndexOfId);
          _collectionSharedLink.put(_tmpKey_1, null);
        }
        // Rewinds before the relation fetches. moveToFirst below then reads the album row.
        _cursor.moveToPosition(-1);
        __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_collectionPhotos);
        __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_collectionSharedLink);
        final AlbumKitDto _result;
        // Only the first row builds a kit. No row returns null.
        if (_cursor.moveToFirst()) {
          final AlbumEntity _tmpAlbum;
          final boolean _tmp;
          // The album is null only if all 19 columns are NULL.
          _tmp = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfSmartAlgorithm) && _cursor.isNull(_cursorIndexOfPhotoCount) && _cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && _cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && _cursor.isNull(_cursorIndexOfSharedHash) && _cursor.isNull(_cursorIndexOfSharedForEdit) && _cursor.isNull(_cursorIndexOfSharedLink) && _cursor.isNull(_cursorIndexOfSelfLink) && _cursor.isNull(_cursorIndexOfShareLink) && _cursor.isNull(_cursorIndexOfSetShareLink) && _cursor.isNull(_cursorIndexOfItemsLink) && _cursor.isNull(_cursorIndexOfOperationLink) && _cursor.isNull(_cursorIndexOfIsExist) && _cursor.isNull(_cursorIndexOfIsMyOwn);
          if (_tmp) {
            _tmpAlbum = null;
          } else {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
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
            final boolean _tmpIsSharedForEdit;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSharedForEdit);
            _tmpIsSharedForEdit = _tmp_1 != 0;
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
            final String _tmpOperationLink;
            if (_cursor.isNull(_cursorIndexOfOperationLink)) {
              _tmpOperationLink = null;
            } else {
              _tmpOperationLink = _cursor.getString(_cursorIndexOfOperationLink);
            }
            final boolean _tmpIsExist;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsExist);
            _tmpIsExist = _tmp_2 != 0;
            final boolean _tmpIsMyOwn;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyOwn);
            _tmpIsMyOwn = _tmp_3 != 0;
            _tmpAlbum = new AlbumEntity(_tmpId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpType,_tmpSmartAlgorithm,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpSelfLink,_tmpShareLink,_tmpSetShareLink,_tmpItemsLink,_tmpOperationLink,_tmpIsExist,_tmpIsMyOwn);
          }
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection_1;
          // Falls back to an empty list so the kit's photo list is never null.
          _tmpPhotosCollection_1 = _collectionPhotos.getOrDefault(_cursor.getString(_cursorIndexOfId), null);
          if (_tmpPhotosCollection_1 == null) {
            _tmpPhotosCollection_1 = new ArrayList<PhotoToAlbumDto>();
          }
          SharedLinkEntity _tmpSharedLinkCollection;
          // Null when no shared_link row exists for this album.
          _tmpSharedLinkCollection = _collectionSharedLink.getOrDefault(_cursor.getString(_cursorIndexOfId), null);
          _result = new AlbumKitDto(_tmpAlbum,_tmpPhotosCollection_1,_tmpSharedLinkCollection);
        } else {
          _result = null;
        }
        // Commits the read only after the kit has been built.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Builds one kit per album row for the given ids, all within one transaction. Results follow
   * SQLite's row order rather than the order of listOfIds, and unknown ids are omitted.
   */
  @Override
  public List<AlbumKitDto> getAlbumKitListByIds(@NonNull final List<String> listOfIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM album WHERE album.album_id IN (");
    final int _inputSize = listOfIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Example: ids [x, y, z] give IN (?,?,?) with 3 arguments.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : listOfIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    this.__db.assertNotSuspendingTransaction();
    // One transaction covers the album query and every relation query, so all kits come from the
    // same state.
    this.__db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_created_at");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_updated_at");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "album_type");
        final int _cursorIndexOfSmartAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "smart_algorithm");
        final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count");
        final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_photo_created_at");
        final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_photo_created_at");
        final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_hash");
        final int _cursorIndexOfSharedForEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_edit");
        final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_link");
        final int _cursorIndexOfSelfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "self_link");
        final int _cursorIndexOfShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "share_link");
        final int _cursorIndexOfSetShareLink = CursorUtil.getColumnIndexOrThrow(_cursor, "set_share_link");
        final int _cursorIndexOfItemsLink = CursorUtil.getColumnIndexOrThrow(_cursor, "items_link");
        final int _cursorIndexOfOperationLink = CursorUtil.getColumnIndexOrThrow(_cursor, "operations_link");
        final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
        final int _cursorIndexOfIsMyOwn = CursorUtil.getColumnIndexOrThrow(_cursor, "is_my_own");
        final ArrayMap<String, ArrayList<PhotoToAlbumDto>> _collectionPhotos = new ArrayMap<String, ArrayList<PhotoToAlbumDto>>();
        final ArrayMap<String, SharedLinkEntity> _collectionSharedLink = new ArrayMap<String, SharedLinkEntity>();
        // First pass: registers each album id once for the relation fetches.
        while (_cursor.moveToNext()) {
          final String _tmpKey;
          _tmpKey = _cursor.getString(_cursorIndexOfId);
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection = _collectionPhotos.getOrDefault(_tmpKey, null);
          if (_tmpPhotosCollection == null) {
            _tmpPhotosCollection = new ArrayList<PhotoToAlbumDto>();
            _collectionPhotos.put(_tmpKey, _tmpPhotosCollection);
          }
          final String _tmpKey_1;
          _tmpKey_1 = _cursor.getString(_cursorIndexOfId);
          _collectionSharedLink.put(_tmpKey_1, null);
        }
        // Rewinds before the relation fetches so the second pass starts at the first row.
        _cursor.moveToPosition(-1);
        // Loads links, photos and attributes for all albums together. Above 999 ids this runs in
        // chunks.
        __fetchRelationshipphotoToAlbumAscomEvsatroCloudikephotosCoreDataInternaldtoPhotoToAlbumDto(_collectionPhotos);
        __fetchRelationshipsharedLinkAscomEvsatroCloudikephotosCoreDataEntitySharedLinkEntity(_collectionSharedLink);
        // One kit per album row is appended below.
        final List<AlbumKitDto> _result = new ArrayList<AlbumKitDto>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final AlbumKitDto _item_1;
          final AlbumEntity _tmpAlbum;
          final boolean _tmp;
          // The album is null only if all of its columns are NULL.
          _tmp = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfSmartAlgorithm) && _cursor.isNull(_cursorIndexOfPhotoCount) && _cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && _cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && _cursor.isNull(_cursorIndexOfSharedHash) && _cursor.isNull(_cursorIndexOfSharedForEdit) && _cursor.isNull(_cursorIndexOfSharedLink) && _cursor.isNull(_cursorIndexOfSelfLink) && _cursor.isNull(_cursorIndexOfShareLink) && _cursor.isNull(_cursorIndexOfSetShareLink) && _cursor.isNull(_cursorIndexOfItemsLink) && _cursor.isNull(_cursorIndexOfOperationLink) && _cursor.isNull(_cursorIndexOfIsExist) && _cursor.isNull(_cursorIndexOfIsMyOwn);
          if (_tmp) {
            _tmpAlbum = null;
          } else {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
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
            final boolean _tmpIsSharedForEdit;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSharedForEdit);
            _tmpIsSharedForEdit = _tmp_1 != 0;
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
            final String _tmpOperationLink;
            if (_cursor.isNull(_cursorIndexOfOperationLink)) {
              _tmpOperationLink = null;
            } else {
              _tmpOperationLink = _cursor.getString(_cursorIndexOfOperationLink);
            }
            final boolean _tmpIsExist;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsExist);
            _tmpIsExist = _tmp_2 != 0;
            final boolean _tmpIsMyOwn;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyOwn);
            _tmpIsMyOwn = _tmp_3 != 0;
            _tmpAlbum = new AlbumEntity(_tmpId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDescription,_tmpType,_tmpSmartAlgorithm,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpIsSharedForEdit,_tmpSharedLink,_tmpSelfLink,_tmpShareLink,_tmpSetShareLink,_tmpItemsLink,_tmpOperationLink,_tmpIsExist,_tmpIsMyOwn);
          }
          ArrayList<PhotoToAlbumDto> _tmpPhotosCollection_1;
          // An empty list stands in if none was registered, so no kit has a null photo list.
          _tmpPhotosCollection_1 = _collectionPhotos.getOrDefault(_cursor.getString(_cursorIndexOfId), null);
          if (_tmpPhotosCollection_1 == null) {
            _tmpPhotosCollection_1 = new ArrayList<PhotoToAlbumDto>();
          }
          SharedLinkEntity _tmpSharedLinkCollection;
          // Null for an album without a shared_link row.
          _tmpSharedLinkCollection = _collectionSharedLink.getOrDefault(_cursor.getString(_cursorIndexOfId), null);
          _item_1 = new AlbumKitDto(_tmpAlbum,_tmpPhotosCollection_1,_tmpSharedLinkCollection);
          _result.add(_item_1);
        }
        // Commits only after every kit has been built; an exception before this rolls the read
        // back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }
}
