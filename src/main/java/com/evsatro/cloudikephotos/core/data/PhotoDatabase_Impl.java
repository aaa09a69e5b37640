package com.evsatro.cloudikephotos.core.data;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import com.evsatro.cloudikephotos.core.data.dao.AlbumContentDao;
import com.evsatro.cloudikephotos.core.data.dao.AlbumContentDao_Impl;
import com.evsatro.cloudikephotos.core.data.dao.AlbumsDao;
import com.evsatro.cloudikephotos.core.data.dao.AlbumsDao_Impl;
import com.evsatro.cloudikephotos.core.data.dao.BucketDao;
import com.evsatro.cloudikephotos.core.data.dao.BucketDao_Impl;
import com.evsatro.cloudikephotos.core.data.dao.CollaboratorDao;
import com.evsatro.cloudikephotos.core.data.dao.CollaboratorDao_Impl;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao_Impl;
import com.evsatro.cloudikephotos.core.data.dao.SearchResultDao;
import com.evsatro.cloudikephotos.core.data.dao.SearchResultDao_Impl;
import com.evsatro.cloudikephotos.core.data.dao.SharedLinkDao;
import com.evsatro.cloudikephotos.core.data.dao.SharedLinkDao_Impl;
import com.evsatro.cloudikephotos.core.data.dao.TestDao;
import com.evsatro.cloudikephotos.core.data.dao.TestDao_Impl;
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao;
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao_Impl;
import com.evsatro.cloudikephotos.core.data.dao.UploadDao;
import com.evsatro.cloudikephotos.core.data.dao.UploadDao_Impl;
import com.evsatro.cloudikephotos.core.data.migration.m_34_35.MgrDao_34_35;
import com.evsatro.cloudikephotos.core.data.migration.m_34_35.MgrDao_34_35_Impl;
import com.evsatro.cloudikephotos.features.extension.cleaner.dao.CleanerExtDao;
import com.evsatro.cloudikephotos.features.extension.cleaner.dao.CleanerExtDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import n1.d;

/**
 * This implementation of PhotoDatabase serves schema version 48. It creates, drops, validates and
 * clears fifteen tables, and lends out one lazily created instance of each DAO.
 */
public final class PhotoDatabase_Impl extends PhotoDatabase {
  /**
   * Each DAO field starts null and is set at most once by its getter below. volatile is what makes
   * the unlocked first read in those getters see a fully built object.
   */
  private volatile TimelineDao _timelineDao;

  private volatile UploadDao _uploadDao;

  private volatile BucketDao _bucketDao;

  private volatile AlbumsDao _albumsDao;

  private volatile AlbumContentDao _albumContentDao;

  private volatile CleanerExtDao _cleanerExtDao;

  private volatile FamilyDao _familyDao;

  private volatile SearchResultDao _searchResultDao;

  private volatile SharedLinkDao _sharedLinkDao;

  private volatile CollaboratorDao _collaboratorDao;

  private volatile MgrDao_34_35 _mgrDao3435;

  private volatile TestDao _testDao;

  @Override
  public q1.c_2 createOpenHelper(DatabaseConfiguration config) {
    // Version 48 and the two hash strings passed after this delegate belong together. Room
    // compares the first hash with the identity_hash row stored in room_master_table, and a
    // mismatch on an existing file stops the open. Any change to a table needs a new version, new
    // hashes, and matching edits in createAllTables, dropAllTables, clearAllTables,
    // onValidateSchema and the invalidation tracker list.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(48) {
      @Override
      public void createAllTables(q1.b_2 db) {
        // photo_master, photo_attr, local_file, upload and photo_filter use AUTOINCREMENT, so
        // SQLite never reuses the id of a deleted row in these tables. IF NOT EXISTS on every
        // statement lets this run against a file that already holds some of the tables without
        // failing.
        db.l("CREATE TABLE IF NOT EXISTS `photo_master` (`photo_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_p` INTEGER NOT NULL, `backend_id` TEXT, `user_id` INTEGER, `created_at` INTEGER, `updated_at` INTEGER, `deleted_at` INTEGER, `created_orig_at` INTEGER NOT NULL, `description` TEXT, `self_url` TEXT, `preview_url` TEXT, `small_url` TEXT, `middle_url` TEXT, `content_url` TEXT, `client_created_at` INTEGER, `client_modified_at` INTEGER, `backend_is_exist` INTEGER NOT NULL, `backend_trash_is_exist` INTEGER NOT NULL, `upload_status` TEXT NOT NULL, `is_deleted` INTEGER NOT NULL, `is_my_own_photo` INTEGER NOT NULL)");
        // The backend_id index is not unique, and the column is nullable. Several photo_master
        // rows may share a backend_id or have none.
        db.l("CREATE INDEX IF NOT EXISTS `index_photo_master_backend_id` ON `photo_master` (`backend_id`)");
        db.l("CREATE INDEX IF NOT EXISTS `index_photo_master_attr_id_p` ON `photo_master` (`attr_id_p`)");
        db.l("CREATE INDEX IF NOT EXISTS `index_photo_master_created_orig_at` ON `photo_master` (`created_orig_at`)");
        db.l("CREATE TABLE IF NOT EXISTS `photo_attr` (`attr_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_id` INTEGER NOT NULL, `file_path` TEXT, `file_local_id` INTEGER, `media_type` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `size` INTEGER NOT NULL, `checksum` TEXT NOT NULL, `is_bucket_enabled_a` INTEGER NOT NULL)");
        // index_photo_attr_checksum is not unique, so several photo_attr rows may carry the same
        // checksum.
        db.l("CREATE INDEX IF NOT EXISTS `index_photo_attr_checksum` ON `photo_attr` (`checksum`)");
        db.l("CREATE TABLE IF NOT EXISTS `local_file` (`file_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_f` INTEGER NOT NULL, `local_id` INTEGER NOT NULL, `path` TEXT NOT NULL, `bucket_id_f` TEXT NOT NULL, `taken_at` INTEGER NOT NULL, `added_at` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `is_bucket_enabled_f` INTEGER NOT NULL)");
        db.l("CREATE INDEX IF NOT EXISTS `index_local_file_attr_id_f` ON `local_file` (`attr_id_f`)");
        // The local_file indexes are not unique either, so the same local_id may appear in more
        // than one row.
        db.l("CREATE INDEX IF NOT EXISTS `index_local_file_local_id` ON `local_file` (`local_id`)");
        db.l("CREATE INDEX IF NOT EXISTS `index_local_file_is_bucket_enabled_f` ON `local_file` (`is_bucket_enabled_f`)");
        db.l("CREATE TABLE IF NOT EXISTS `upload` (`upload_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `photo_id` INTEGER NOT NULL, `worker_id` TEXT NOT NULL, `operation_id` TEXT, `proxy_upload_id` TEXT, `is_forced` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `next_retry_at` INTEGER NOT NULL, `progress` REAL NOT NULL)");
        db.l("CREATE INDEX IF NOT EXISTS `index_upload_next_retry_at` ON `upload` (`next_retry_at`)");
        db.l("CREATE TABLE IF NOT EXISTS `bucket` (`bucket_id` TEXT NOT NULL, `path` TEXT NOT NULL, `name` TEXT NOT NULL, `is_enabled` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`bucket_id`))");
        db.l("CREATE TABLE IF NOT EXISTS `album` (`album_id` TEXT NOT NULL, `album_created_at` INTEGER NOT NULL, `album_updated_at` INTEGER NOT NULL, `album_description` TEXT, `album_type` TEXT NOT NULL, `smart_algorithm` TEXT, `photo_count` INTEGER NOT NULL, `first_photo_created_at` INTEGER NOT NULL, `last_photo_created_at` INTEGER NOT NULL, `shared_hash` TEXT, `shared_edit` INTEGER NOT NULL, `shared_link` TEXT, `self_link` TEXT, `share_link` TEXT, `set_share_link` TEXT, `items_link` TEXT, `operations_link` TEXT, `is_exist` INTEGER NOT NULL, `is_my_own` INTEGER NOT NULL, PRIMARY KEY(`album_id`))");
        // The composite key allows one row per photo and album pair. The same photo id may appear
        // with many album ids and the reverse, but inserting an existing pair conflicts on the
        // key.
        db.l("CREATE TABLE IF NOT EXISTS `photo_to_album` (`photo_id_r` TEXT NOT NULL, `album_id_r` TEXT NOT NULL, `status` TEXT NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`photo_id_r`, `album_id_r`))");
        db.l("CREATE TABLE IF NOT EXISTS `family` (`family_id` TEXT NOT NULL, `family_name` TEXT NOT NULL, `family_owner_id` INTEGER NOT NULL, `family_is_opened` INTEGER NOT NULL, `shared_user_id` INTEGER NOT NULL, `family_created_at` INTEGER NOT NULL, `family_updated_at` INTEGER NOT NULL, `family_invite_hash` TEXT, `family_invite_expires_at` INTEGER, PRIMARY KEY(`family_id`))");
        db.l("CREATE TABLE IF NOT EXISTS `family_member` (`member_id` TEXT NOT NULL, `member_name` TEXT NOT NULL, `member_user_id` INTEGER NOT NULL, `member_family_id` TEXT NOT NULL, `member_role` TEXT NOT NULL, PRIMARY KEY(`member_id`))");
        // Here backend_id is the primary key, so each backend id appears at most once. In
        // photo_master the same column may repeat.
        db.l("CREATE TABLE IF NOT EXISTS `photo_search_result` (`backend_id` TEXT NOT NULL, `created_orig_at` INTEGER NOT NULL, `is_cover` INTEGER NOT NULL, PRIMARY KEY(`backend_id`))");
        db.l("CREATE INDEX IF NOT EXISTS `index_photo_search_result_created_orig_at` ON `photo_search_result` (`created_orig_at`)");
        db.l("CREATE TABLE IF NOT EXISTS `album_search_result` (`album_id` TEXT NOT NULL, PRIMARY KEY(`album_id`))");
        db.l("CREATE TABLE IF NOT EXISTS `photo_filter` (`filter_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `is_uploaded` INTEGER, `media_type` TEXT)");
        // In shared_link and collaborator, created_at and updated_at are TEXT, while the other
        // tables keep their times as INTEGER. Validation checks these types, so moving either
        // table to the other form is a schema change.
        db.l("CREATE TABLE IF NOT EXISTS `shared_link` (`album_id` TEXT NOT NULL, `access_type` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `expires` TEXT NOT NULL, `permission` TEXT NOT NULL, `collaborators_count` INTEGER, `self_link` TEXT, `public_link` TEXT NOT NULL, `is_exist` INTEGER NOT NULL, `is_my_own` INTEGER NOT NULL, PRIMARY KEY(`album_id`))");
        db.l("CREATE TABLE IF NOT EXISTS `collaborator` (`id` TEXT NOT NULL, `album_id` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `phone_or_email` TEXT NOT NULL, `permission` TEXT NOT NULL, `first_opened_at` TEXT, `self_link` TEXT, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The index starts with local_path, which is already the primary key and therefore unique.
        // Every row of this table has a distinct local_path.
        db.l("CREATE TABLE IF NOT EXISTS `mgr_34_35_deleted_photo` (`local_path` TEXT NOT NULL, `file_name` TEXT NOT NULL, `file_size` INTEGER NOT NULL, `backend_id` TEXT NOT NULL, PRIMARY KEY(`local_path`))");
        db.l("CREATE INDEX IF NOT EXISTS `index_mgr_34_35_deleted_photo_local_path_file_name_file_size` ON `mgr_34_35_deleted_photo` (`local_path`, `file_name`, `file_size`)");
        db.l("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must be the same string as the first hash passed to the RoomOpenHelper
        // constructor. If it differs, a freshly created file fails the identity check the next
        // time it is opened. INSERT OR REPLACE keeps one row per id, so running this again
        // overwrites the row instead of failing on the key.
        db.l("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '995d1b6fb84362024ae9234f8e523b2a')");
      }

      @Override
      public void dropAllTables(q1.b_2 db) {
        // The drop list must name the same fifteen tables as createAllTables. A table left out
        // here survives the drop with its old shape. CREATE TABLE IF NOT EXISTS then skips it, and
        // validation can fail on it afterwards. room_master_table is not dropped here.
        db.l("DROP TABLE IF EXISTS `photo_master`");
        db.l("DROP TABLE IF EXISTS `photo_attr`");
        db.l("DROP TABLE IF EXISTS `local_file`");
        db.l("DROP TABLE IF EXISTS `upload`");
        db.l("DROP TABLE IF EXISTS `bucket`");
        db.l("DROP TABLE IF EXISTS `album`");
        db.l("DROP TABLE IF EXISTS `photo_to_album`");
        db.l("DROP TABLE IF EXISTS `family`");
        db.l("DROP TABLE IF EXISTS `family_member`");
        db.l("DROP TABLE IF EXISTS `photo_search_result`");
        db.l("DROP TABLE IF EXISTS `album_search_result`");
        db.l("DROP TABLE IF EXISTS `photo_filter`");
        db.l("DROP TABLE IF EXISTS `shared_link`");
        db.l("DROP TABLE IF EXISTS `collaborator`");
        db.l("DROP TABLE IF EXISTS `mgr_34_35_deleted_photo`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).getClass();
          }
        }
      }

      @Override
      public void onCreate(q1.b_2 db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).getClass();
          }
        }
      }

      // mDatabase is set first, then the invalidation tracker is set up on the same handle, and
      // only then do callbacks receive onOpen. A callback that queries the database therefore
      // finds tracking already in place.
      @Override
      public void onOpen(q1.b_2 db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(q1.b_2 db) {
        n1.c_2.a(db);
      }

      @Override
      public void onPostMigrate(q1.b_2 db) {
      }

      // Tables are checked in a fixed order, and the method returns at the first table whose
      // expected shape differs from the shape found in the file. Only one mismatch is reported per
      // open, even when several tables differ. The message names the table, its entity class, and
      // both the expected and the found shape.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(q1.b_2 db) {
        // The column names, SQL types and null flags here must mirror the CREATE TABLE statement
        // for photo_master. A NOT NULL column there is true here, and a nullable one is false.
        // Changing only one side makes validation fail on every open of an existing file.
        final HashMap<String, d.a_2> _columnsPhotoMaster = new HashMap<String, d.a_2>(21);
        _columnsPhotoMaster.put("photo_autoid", new d.a_2(1, 1, "photo_autoid", "INTEGER", null, true));
        _columnsPhotoMaster.put("attr_id_p", new d.a_2(0, 1, "attr_id_p", "INTEGER", null, true));
        _columnsPhotoMaster.put("backend_id", new d.a_2(0, 1, "backend_id", "TEXT", null, false));
        _columnsPhotoMaster.put("user_id", new d.a_2(0, 1, "user_id", "INTEGER", null, false));
        _columnsPhotoMaster.put("created_at", new d.a_2(0, 1, "created_at", "INTEGER", null, false));
        _columnsPhotoMaster.put("updated_at", new d.a_2(0, 1, "updated_at", "INTEGER", null, false));
        _columnsPhotoMaster.put("deleted_at", new d.a_2(0, 1, "deleted_at", "INTEGER", null, false));
        _columnsPhotoMaster.put("created_orig_at", new d.a_2(0, 1, "created_orig_at", "INTEGER", null, true));
        _columnsPhotoMaster.put("description", new d.a_2(0, 1, "description", "TEXT", null, false));
        _columnsPhotoMaster.put("self_url", new d.a_2(0, 1, "self_url", "TEXT", null, false));
        _columnsPhotoMaster.put("preview_url", new d.a_2(0, 1, "preview_url", "TEXT", null, false));
        _columnsPhotoMaster.put("small_url", new d.a_2(0, 1, "small_url", "TEXT", null, false));
        _columnsPhotoMaster.put("middle_url", new d.a_2(0, 1, "middle_url", "TEXT", null, false));
        _columnsPhotoMaster.put("content_url", new d.a_2(0, 1, "content_url", "TEXT", null, false));
        _columnsPhotoMaster.put("client_created_at", new d.a_2(0, 1, "client_created_at", "INTEGER", null, false));
        _columnsPhotoMaster.put("client_modified_at", new d.a_2(0, 1, "client_modified_at", "INTEGER", null, false));
        _columnsPhotoMaster.put("backend_is_exist", new d.a_2(0, 1, "backend_is_exist", "INTEGER", null, true));
        _columnsPhotoMaster.put("backend_trash_is_exist", new d.a_2(0, 1, "backend_trash_is_exist", "INTEGER", null, true));
        _columnsPhotoMaster.put("upload_status", new d.a_2(0, 1, "upload_status", "TEXT", null, true));
        _columnsPhotoMaster.put("is_deleted", new d.a_2(0, 1, "is_deleted", "INTEGER", null, true));
        _columnsPhotoMaster.put("is_my_own_photo", new d.a_2(0, 1, "is_my_own_photo", "INTEGER", null, true));
        // None of the CREATE statements declares a foreign key, so every foreign key set below is
        // empty. SQLite checks no reference between rows of different tables. Any link between
        // them is kept only by the code that writes the rows.
        final HashSet _foreignKeysPhotoMaster = new HashSet<>(0);
        // Each index listed must carry the same name, columns and ASC order as its CREATE INDEX
        // statement. An index present in the file but absent here, or the other way round, fails
        // validation.
        final HashSet<d.d_2> _indicesPhotoMaster = new HashSet<d.d_2>(3);
        _indicesPhotoMaster.add(new d.d_2("index_photo_master_backend_id", false, Arrays.asList("backend_id"), Arrays.asList("ASC")));
        _indicesPhotoMaster.add(new d.d_2("index_photo_master_attr_id_p", false, Arrays.asList("attr_id_p"), Arrays.asList("ASC")));
        _indicesPhotoMaster.add(new d.d_2("index_photo_master_created_orig_at", false, Arrays.asList("created_orig_at"), Arrays.asList("ASC")));
        final d _infoPhotoMaster = new d("photo_master", _columnsPhotoMaster, _foreignKeysPhotoMaster, _indicesPhotoMaster);
        final d _existingPhotoMaster = d.a(db, "photo_master");
        if (!_infoPhotoMaster.equals(_existingPhotoMaster)) {
          return new RoomOpenHelper.ValidationResult("photo_master(com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity).\n"
                  + " Expected:\n" + _infoPhotoMaster + "\n"
                  + " Found:\n" + _existingPhotoMaster, false);
        }
        final HashMap<String, d.a_2> _columnsPhotoAttr = new HashMap<String, d.a_2>(13);
        _columnsPhotoAttr.put("attr_autoid", new d.a_2(1, 1, "attr_autoid", "INTEGER", null, true));
        _columnsPhotoAttr.put("file_id", new d.a_2(0, 1, "file_id", "INTEGER", null, true));
        _columnsPhotoAttr.put("file_path", new d.a_2(0, 1, "file_path", "TEXT", null, false));
        _columnsPhotoAttr.put("file_local_id", new d.a_2(0, 1, "file_local_id", "INTEGER", null, false));
        _columnsPhotoAttr.put("media_type", new d.a_2(0, 1, "media_type", "TEXT", null, true));
        _columnsPhotoAttr.put("mime_type", new d.a_2(0, 1, "mime_type", "TEXT", null, true));
        _columnsPhotoAttr.put("width", new d.a_2(0, 1, "width", "INTEGER", null, true));
        _columnsPhotoAttr.put("height", new d.a_2(0, 1, "height", "INTEGER", null, true));
        _columnsPhotoAttr.put("longitude", new d.a_2(0, 1, "longitude", "REAL", null, true));
        _columnsPhotoAttr.put("latitude", new d.a_2(0, 1, "latitude", "REAL", null, true));
        _columnsPhotoAttr.put("size", new d.a_2(0, 1, "size", "INTEGER", null, true));
        _columnsPhotoAttr.put("checksum", new d.a_2(0, 1, "checksum", "TEXT", null, true));
        _columnsPhotoAttr.put("is_bucket_enabled_a", new d.a_2(0, 1, "is_bucket_enabled_a", "INTEGER", null, true));
        final HashSet _foreignKeysPhotoAttr = new HashSet<>(0);
        final HashSet<d.d_2> _indicesPhotoAttr = new HashSet<d.d_2>(1);
        _indicesPhotoAttr.add(new d.d_2("index_photo_attr_checksum", false, Arrays.asList("checksum"), Arrays.asList("ASC")));
        final d _infoPhotoAttr = new d("photo_attr", _columnsPhotoAttr, _foreignKeysPhotoAttr, _indicesPhotoAttr);
        final d _existingPhotoAttr = d.a(db, "photo_attr");
        if (!_infoPhotoAttr.equals(_existingPhotoAttr)) {
          return new RoomOpenHelper.ValidationResult("photo_attr(com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity).\n"
                  + " Expected:\n" + _infoPhotoAttr + "\n"
                  + " Found:\n" + _existingPhotoAttr, false);
        }
        final HashMap<String, d.a_2> _columnsLocalFile = new HashMap<String, d.a_2>(9);
        _columnsLocalFile.put("file_autoid", new d.a_2(1, 1, "file_autoid", "INTEGER", null, true));
        _columnsLocalFile.put("attr_id_f", new d.a_2(0, 1, "attr_id_f", "INTEGER", null, true));
        _columnsLocalFile.put("local_id", new d.a_2(0, 1, "local_id", "INTEGER", null, true));
        _columnsLocalFile.put("path", new d.a_2(0, 1, "path", "TEXT", null, true));
        _columnsLocalFile.put("bucket_id_f", new d.a_2(0, 1, "bucket_id_f", "TEXT", null, true));
        _columnsLocalFile.put("taken_at", new d.a_2(0, 1, "taken_at", "INTEGER", null, true));
        _columnsLocalFile.put("added_at", new d.a_2(0, 1, "added_at", "INTEGER", null, true));
        _columnsLocalFile.put("modified_at", new d.a_2(0, 1, "modified_at", "INTEGER", null, true));
        _columnsLocalFile.put("is_bucket_enabled_f", new d.a_2(0, 1, "is_bucket_enabled_f", "INTEGER", null, true));
        final HashSet _foreignKeysLocalFile = new HashSet<>(0);
        final HashSet<d.d_2> _indicesLocalFile = new HashSet<d.d_2>(3);
        _indicesLocalFile.add(new d.d_2("index_local_file_attr_id_f", false, Arrays.asList("attr_id_f"), Arrays.asList("ASC")));
        _indicesLocalFile.add(new d.d_2("index_local_file_local_id", false, Arrays.asList("local_id"), Arrays.asList("ASC")));
        _indicesLocalFile.add(new d.d_2("index_local_file_is_bucket_enabled_f", false, Arrays.asList("is_bucket_enabled_f"), Arrays.asList("ASC")));
        final d _infoLocalFile = new d("local_file", _columnsLocalFile, _foreignKeysLocalFile, _indicesLocalFile);
        final d _existingLocalFile = d.a(db, "local_file");
        if (!_infoLocalFile.equals(_existingLocalFile)) {
          return new RoomOpenHelper.ValidationResult("local_file(com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity).\n"
                  + " Expected:\n" + _infoLocalFile + "\n"
                  + " Found:\n" + _existingLocalFile, false);
        }
        final HashMap<String, d.a_2> _columnsUpload = new HashMap<String, d.a_2>(9);
        _columnsUpload.put("upload_autoid", new d.a_2(1, 1, "upload_autoid", "INTEGER", null, true));
        _columnsUpload.put("photo_id", new d.a_2(0, 1, "photo_id", "INTEGER", null, true));
        _columnsUpload.put("worker_id", new d.a_2(0, 1, "worker_id", "TEXT", null, true));
        _columnsUpload.put("operation_id", new d.a_2(0, 1, "operation_id", "TEXT", null, false));
        _columnsUpload.put("proxy_upload_id", new d.a_2(0, 1, "proxy_upload_id", "TEXT", null, false));
        _columnsUpload.put("is_forced", new d.a_2(0, 1, "is_forced", "INTEGER", null, true));
        _columnsUpload.put("retry_count", new d.a_2(0, 1, "retry_count", "INTEGER", null, true));
        _columnsUpload.put("next_retry_at", new d.a_2(0, 1, "next_retry_at", "INTEGER", null, true));
        _columnsUpload.put("progress", new d.a_2(0, 1, "progress", "REAL", null, true));
        final HashSet _foreignKeysUpload = new HashSet<>(0);
        final HashSet<d.d_2> _indicesUpload = new HashSet<d.d_2>(1);
        _indicesUpload.add(new d.d_2("index_upload_next_retry_at", false, Arrays.asList("next_retry_at"), Arrays.asList("ASC")));
        final d _infoUpload = new d("upload", _columnsUpload, _foreignKeysUpload, _indicesUpload);
        final d _existingUpload = d.a(db, "upload");
        if (!_infoUpload.equals(_existingUpload)) {
          return new RoomOpenHelper.ValidationResult("upload(com.evsatro.cloudikephotos.core.data.entity.UploadEntity).\n"
                  + " Expected:\n" + _infoUpload + "\n"
                  + " Found:\n" + _existingUpload, false);
        }
        final HashMap<String, d.a_2> _columnsBucket = new HashMap<String, d.a_2>(5);
        _columnsBucket.put("bucket_id", new d.a_2(1, 1, "bucket_id", "TEXT", null, true));
        _columnsBucket.put("path", new d.a_2(0, 1, "path", "TEXT", null, true));
        _columnsBucket.put("name", new d.a_2(0, 1, "name", "TEXT", null, true));
        _columnsBucket.put("is_enabled", new d.a_2(0, 1, "is_enabled", "INTEGER", null, true));
        _columnsBucket.put("is_exist", new d.a_2(0, 1, "is_exist", "INTEGER", null, true));
        final HashSet _foreignKeysBucket = new HashSet<>(0);
        final HashSet<d.d_2> _indicesBucket = new HashSet<d.d_2>(0);
        final d _infoBucket = new d("bucket", _columnsBucket, _foreignKeysBucket, _indicesBucket);
        final d _existingBucket = d.a(db, "bucket");
        if (!_infoBucket.equals(_existingBucket)) {
          return new RoomOpenHelper.ValidationResult("bucket(com.evsatro.cloudikephotos.core.data.entity.BucketEntity).\n"
                  + " Expected:\n" + _infoBucket + "\n"
                  + " Found:\n" + _existingBucket, false);
        }
        final HashMap<String, d.a_2> _columnsAlbum = new HashMap<String, d.a_2>(19);
        _columnsAlbum.put("album_id", new d.a_2(1, 1, "album_id", "TEXT", null, true));
        _columnsAlbum.put("album_created_at", new d.a_2(0, 1, "album_created_at", "INTEGER", null, true));
        _columnsAlbum.put("album_updated_at", new d.a_2(0, 1, "album_updated_at", "INTEGER", null, true));
        _columnsAlbum.put("album_description", new d.a_2(0, 1, "album_description", "TEXT", null, false));
        _columnsAlbum.put("album_type", new d.a_2(0, 1, "album_type", "TEXT", null, true));
        _columnsAlbum.put("smart_algorithm", new d.a_2(0, 1, "smart_algorithm", "TEXT", null, false));
        _columnsAlbum.put("photo_count", new d.a_2(0, 1, "photo_count", "INTEGER", null, true));
        _columnsAlbum.put("first_photo_created_at", new d.a_2(0, 1, "first_photo_created_at", "INTEGER", null, true));
        _columnsAlbum.put("last_photo_created_at", new d.a_2(0, 1, "last_photo_created_at", "INTEGER", null, true));
        _columnsAlbum.put("shared_hash", new d.a_2(0, 1, "shared_hash", "TEXT", null, false));
        _columnsAlbum.put("shared_edit", new d.a_2(0, 1, "shared_edit", "INTEGER", null, true));
        _columnsAlbum.put("shared_link", new d.a_2(0, 1, "shared_link", "TEXT", null, false));
        _columnsAlbum.put("self_link", new d.a_2(0, 1, "self_link", "TEXT", null, false));
        _columnsAlbum.put("share_link", new d.a_2(0, 1, "share_link", "TEXT", null, false));
        _columnsAlbum.put("set_share_link", new d.a_2(0, 1, "set_share_link", "TEXT", null, false));
        _columnsAlbum.put("items_link", new d.a_2(0, 1, "items_link", "TEXT", null, false));
        _columnsAlbum.put("operations_link", new d.a_2(0, 1, "operations_link", "TEXT", null, false));
        _columnsAlbum.put("is_exist", new d.a_2(0, 1, "is_exist", "INTEGER", null, true));
        _columnsAlbum.put("is_my_own", new d.a_2(0, 1, "is_my_own", "INTEGER", null, true));
        final HashSet _foreignKeysAlbum = new HashSet<>(0);
        final HashSet<d.d_2> _indicesAlbum = new HashSet<d.d_2>(0);
        final d _infoAlbum = new d("album", _columnsAlbum, _foreignKeysAlbum, _indicesAlbum);
        final d _existingAlbum = d.a(db, "album");
        if (!_infoAlbum.equals(_existingAlbum)) {
          return new RoomOpenHelper.ValidationResult("album(com.evsatro.cloudikephotos.core.data.entity.AlbumEntity).\n"
                  + " Expected:\n" + _infoAlbum + "\n"
                  + " Found:\n" + _existingAlbum, false);
        }
        // photo_to_album has a two-column primary key, photo_id_r then album_id_r, so its key
        // positions here are 1 and 2. Every other table has a single key column at position 1.
        final HashMap<String, d.a_2> _columnsPhotoToAlbum = new HashMap<String, d.a_2>(4);
        _columnsPhotoToAlbum.put("photo_id_r", new d.a_2(1, 1, "photo_id_r", "TEXT", null, true));
        _columnsPhotoToAlbum.put("album_id_r", new d.a_2(2, 1, "album_id_r", "TEXT", null, true));
        _columnsPhotoToAlbum.put("status", new d.a_2(0, 1, "status", "TEXT", null, true));
        _columnsPhotoToAlbum.put("is_exist", new d.a_2(0, 1, "is_exist", "INTEGER", null, true));
        final HashSet _foreignKeysPhotoToAlbum = new HashSet<>(0);
        final HashSet<d.d_2> _indicesPhotoToAlbum = new HashSet<d.d_2>(0);
        final d _infoPhotoToAlbum = new d("photo_to_album", _columnsPhotoToAlbum, _foreignKeysPhotoToAlbum, _indicesPhotoToAlbum);
        final d _existingPhotoToAlbum = d.a(db, "photo_to_album");
        if (!_infoPhotoToAlbum.equals(_existingPhotoToAlbum)) {
          return new RoomOpenHelper.ValidationResult("photo_to_album(com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity).\n"
                  + " Expected:\n" + _infoPhotoToAlbum + "\n"
                  + " Found:\n" + _existingPhotoToAlbum, false);
        }
        final HashMap<String, d.a_2> _columnsFamily = new HashMap<String, d.a_2>(9);
        _columnsFamily.put("family_id", new d.a_2(1, 1, "family_id", "TEXT", null, true));
        _columnsFamily.put("family_name", new d.a_2(0, 1, "family_name", "TEXT", null, true));
        _columnsFamily.put("family_owner_id", new d.a_2(0, 1, "family_owner_id", "INTEGER", null, true));
        _columnsFamily.put("family_is_opened", new d.a_2(0, 1, "family_is_opened", "INTEGER", null, true));
        _columnsFamily.put("shared_user_id", new d.a_2(0, 1, "shared_user_id", "INTEGER", null, true));
        _columnsFamily.put("family_created_at", new d.a_2(0, 1, "family_created_at", "INTEGER", null, true));
        _columnsFamily.put("family_updated_at", new d.a_2(0, 1, "family_updated_at", "INTEGER", null, true));
        _columnsFamily.put("family_invite_hash", new d.a_2(0, 1, "family_invite_hash", "TEXT", null, false));
        _columnsFamily.put("family_invite_expires_at", new d.a_2(0, 1, "family_invite_expires_at", "INTEGER", null, false));
        final HashSet _foreignKeysFamily = new HashSet<>(0);
        final HashSet<d.d_2> _indicesFamily = new HashSet<d.d_2>(0);
        final d _infoFamily = new d("family", _columnsFamily, _foreignKeysFamily, _indicesFamily);
        final d _existingFamily = d.a(db, "family");
        if (!_infoFamily.equals(_existingFamily)) {
          return new RoomOpenHelper.ValidationResult("family(com.evsatro.cloudikephotos.core.data.entity.FamilyEntity).\n"
                  + " Expected:\n" + _infoFamily + "\n"
                  + " Found:\n" + _existingFamily, false);
        }
        final HashMap<String, d.a_2> _columnsFamilyMember = new HashMap<String, d.a_2>(5);
        _columnsFamilyMember.put("member_id", new d.a_2(1, 1, "member_id", "TEXT", null, true));
        _columnsFamilyMember.put("member_name", new d.a_2(0, 1, "member_name", "TEXT", null, true));
        _columnsFamilyMember.put("member_user_id", new d.a_2(0, 1, "member_user_id", "INTEGER", null, true));
        _columnsFamilyMember.put("member_family_id", new d.a_2(0, 1, "member_family_id", "TEXT", null, true));
        _columnsFamilyMember.put("member_role", new d.a_2(0, 1, "member_role", "TEXT", null, true));
        final HashSet _foreignKeysFamilyMember = new HashSet<>(0);
        final HashSet<d.d_2> _indicesFamilyMember = new HashSet<d.d_2>(0);
        final d _infoFamilyMember = new d("family_member", _columnsFamilyMember, _foreignKeysFamilyMember, _indicesFamilyMember);
        final d _existingFamilyMember = d.a(db, "family_member");
        if (!_infoFamilyMember.equals(_existingFamilyMember)) {
          return new RoomOpenHelper.ValidationResult("family_member(com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity).\n"
                  + " Expected:\n" + _infoFamilyMember + "\n"
                  + " Found:\n" + _existingFamilyMember, false);
        }
        final HashMap<String, d.a_2> _columnsPhotoSearchResult = new HashMap<String, d.a_2>(3);
        _columnsPhotoSearchResult.put("backend_id", new d.a_2(1, 1, "backend_id", "TEXT", null, true));
        _columnsPhotoSearchResult.put("created_orig_at", new d.a_2(0, 1, "created_orig_at", "INTEGER", null, true));
        _columnsPhotoSearchResult.put("is_cover", new d.a_2(0, 1, "is_cover", "INTEGER", null, true));
        final HashSet _foreignKeysPhotoSearchResult = new HashSet<>(0);
        final HashSet<d.d_2> _indicesPhotoSearchResult = new HashSet<d.d_2>(1);
        _indicesPhotoSearchResult.add(new d.d_2("index_photo_search_result_created_orig_at", false, Arrays.asList("created_orig_at"), Arrays.asList("ASC")));
        final d _infoPhotoSearchResult = new d("photo_search_result", _columnsPhotoSearchResult, _foreignKeysPhotoSearchResult, _indicesPhotoSearchResult);
        final d _existingPhotoSearchResult = d.a(db, "photo_search_result");
        if (!_infoPhotoSearchResult.equals(_existingPhotoSearchResult)) {
          return new RoomOpenHelper.ValidationResult("photo_search_result(com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity).\n"
                  + " Expected:\n" + _infoPhotoSearchResult + "\n"
                  + " Found:\n" + _existingPhotoSearchResult, false);
        }
        final HashMap<String, d.a_2> _columnsAlbumSearchResult = new HashMap<String, d.a_2>(1);
        _columnsAlbumSearchResult.put("album_id", new d.a_2(1, 1, "album_id", "TEXT", null, true));
        final HashSet _foreignKeysAlbumSearchResult = new HashSet<>(0);
        final HashSet<d.d_2> _indicesAlbumSearchResult = new HashSet<d.d_2>(0);
        final d _infoAlbumSearchResult = new d("album_search_result", _columnsAlbumSearchResult, _foreignKeysAlbumSearchResult, _indicesAlbumSearchResult);
        final d _existingAlbumSearchResult = d.a(db, "album_search_result");
        if (!_infoAlbumSearchResult.equals(_existingAlbumSearchResult)) {
          return new RoomOpenHelper.ValidationResult("album_search_result(com.evsatro.cloudikephotos.core.data.entity.SearchResultAlbumEntity).\n"
                  + " Expected:\n" + _infoAlbumSearchResult + "\n"
                  + " Found:\n" + _existingAlbumSearchResult, false);
        }
        final HashMap<String, d.a_2> _columnsPhotoFilter = new HashMap<String, d.a_2>(3);
        _columnsPhotoFilter.put("filter_autoid", new d.a_2(1, 1, "filter_autoid", "INTEGER", null, true));
        _columnsPhotoFilter.put("is_uploaded", new d.a_2(0, 1, "is_uploaded", "INTEGER", null, false));
        _columnsPhotoFilter.put("media_type", new d.a_2(0, 1, "media_type", "TEXT", null, false));
        final HashSet _foreignKeysPhotoFilter = new HashSet<>(0);
        final HashSet<d.d_2> _indicesPhotoFilter = new HashSet<d.d_2>(0);
        final d _infoPhotoFilter = new d("photo_filter", _columnsPhotoFilter, _foreignKeysPhotoFilter, _indicesPhotoFilter);
        final d _existingPhotoFilter = d.a(db, "photo_filter");
        if (!_infoPhotoFilter.equals(_existingPhotoFilter)) {
          return new RoomOpenHelper.ValidationResult("photo_filter(com.evsatro.cloudikephotos.core.data.entity.PhotoFilterEntity).\n"
                  + " Expected:\n" + _infoPhotoFilter + "\n"
                  + " Found:\n" + _existingPhotoFilter, false);
        }
        final HashMap<String, d.a_2> _columnsSharedLink = new HashMap<String, d.a_2>(11);
        _columnsSharedLink.put("album_id", new d.a_2(1, 1, "album_id", "TEXT", null, true));
        _columnsSharedLink.put("access_type", new d.a_2(0, 1, "access_type", "TEXT", null, false));
        _columnsSharedLink.put("created_at", new d.a_2(0, 1, "created_at", "TEXT", null, true));
        _columnsSharedLink.put("updated_at", new d.a_2(0, 1, "updated_at", "TEXT", null, true));
        _columnsSharedLink.put("expires", new d.a_2(0, 1, "expires", "TEXT", null, true));
        _columnsSharedLink.put("permission", new d.a_2(0, 1, "permission", "TEXT", null, true));
        _columnsSharedLink.put("collaborators_count", new d.a_2(0, 1, "collaborators_count", "INTEGER", null, false));
        _columnsSharedLink.put("self_link", new d.a_2(0, 1, "self_link", "TEXT", null, false));
        _columnsSharedLink.put("public_link", new d.a_2(0, 1, "public_link", "TEXT", null, true));
        _columnsSharedLink.put("is_exist", new d.a_2(0, 1, "is_exist", "INTEGER", null, true));
        _columnsSharedLink.put("is_my_own", new d.a_2(0, 1, "is_my_own", "INTEGER", null, true));
        final HashSet _foreignKeysSharedLink = new HashSet<>(0);
        final HashSet<d.d_2> _indicesSharedLink = new HashSet<d.d_2>(0);
        final d _infoSharedLink = new d("shared_link", _columnsSharedLink, _foreignKeysSharedLink, _indicesSharedLink);
        final d _existingSharedLink = d.a(db, "shared_link");
        if (!_infoSharedLink.equals(_existingSharedLink)) {
          return new RoomOpenHelper.ValidationResult("shared_link(com.evsatro.cloudikephotos.core.data.entity.SharedLinkEntity).\n"
                  + " Expected:\n" + _infoSharedLink + "\n"
                  + " Found:\n" + _existingSharedLink, false);
        }
        final HashMap<String, d.a_2> _columnsCollaborator = new HashMap<String, d.a_2>(9);
        _columnsCollaborator.put("id", new d.a_2(1, 1, "id", "TEXT", null, true));
        _columnsCollaborator.put("album_id", new d.a_2(0, 1, "album_id", "TEXT", null, true));
        _columnsCollaborator.put("created_at", new d.a_2(0, 1, "created_at", "TEXT", null, true));
        _columnsCollaborator.put("updated_at", new d.a_2(0, 1, "updated_at", "TEXT", null, true));
        _columnsCollaborator.put("phone_or_email", new d.a_2(0, 1, "phone_or_email", "TEXT", null, true));
        _columnsCollaborator.put("permission", new d.a_2(0, 1, "permission", "TEXT", null, true));
        _columnsCollaborator.put("first_opened_at", new d.a_2(0, 1, "first_opened_at", "TEXT", null, false));
        _columnsCollaborator.put("self_link", new d.a_2(0, 1, "self_link", "TEXT", null, false));
        _columnsCollaborator.put("is_exist", new d.a_2(0, 1, "is_exist", "INTEGER", null, true));
        final HashSet _foreignKeysCollaborator = new HashSet<>(0);
        final HashSet<d.d_2> _indicesCollaborator = new HashSet<d.d_2>(0);
        final d _infoCollaborator = new d("collaborator", _columnsCollaborator, _foreignKeysCollaborator, _indicesCollaborator);
        final d _existingCollaborator = d.a(db, "collaborator");
        if (!_infoCollaborator.equals(_existingCollaborator)) {
          return new RoomOpenHelper.ValidationResult("collaborator(com.evsatro.cloudikephotos.core.data.entity.CollaboratorEntity).\n"
                  + " Expected:\n" + _infoCollaborator + "\n"
                  + " Found:\n" + _existingCollaborator, false);
        }
        // mgr_34_35_deleted_photo is validated like every other table. While it stays in
        // createAllTables, the file must hold it with exactly this shape and index.
        final HashMap<String, d.a_2> _columnsMgrDeletedPhoto = new HashMap<String, d.a_2>(4);
        _columnsMgrDeletedPhoto.put("local_path", new d.a_2(1, 1, "local_path", "TEXT", null, true));
        _columnsMgrDeletedPhoto.put("file_name", new d.a_2(0, 1, "file_name", "TEXT", null, true));
        _columnsMgrDeletedPhoto.put("file_size", new d.a_2(0, 1, "file_size", "INTEGER", null, true));
        _columnsMgrDeletedPhoto.put("backend_id", new d.a_2(0, 1, "backend_id", "TEXT", null, true));
        final HashSet _foreignKeysMgrDeletedPhoto = new HashSet<>(0);
        final HashSet<d.d_2> _indicesMgrDeletedPhoto = new HashSet<d.d_2>(1);
        _indicesMgrDeletedPhoto.add(new d.d_2("index_mgr_34_35_deleted_photo_local_path_file_name_file_size", false, Arrays.asList("local_path", "file_name", "file_size"), Arrays.asList("ASC", "ASC", "ASC")));
        final d _infoMgrDeletedPhoto = new d("mgr_34_35_deleted_photo", _columnsMgrDeletedPhoto, _foreignKeysMgrDeletedPhoto, _indicesMgrDeletedPhoto);
        final d _existingMgrDeletedPhoto = d.a(db, "mgr_34_35_deleted_photo");
        if (!_infoMgrDeletedPhoto.equals(_existingMgrDeletedPhoto)) {
          return new RoomOpenHelper.ValidationResult("mgr_34_35_deleted_photo(com.evsatro.cloudikephotos.core.data.migration.m_34_35.DeletedPhoto_Mgr_34_35).\n"
                  + " Expected:\n" + _infoMgrDeletedPhoto + "\n"
                  + " Found:\n" + _existingMgrDeletedPhoto, false);
        }
        // This is reached only when all fifteen tables matched. The null message goes with the
        // passing result.
        return new RoomOpenHelper.ValidationResult(null, true);
      }
    }, "995d1b6fb84362024ae9234f8e523b2a", "4531b7cb100c34a43a6f75d14e266f74");
    final Context _context = config.context;
    // The context is checked before the open configuration is built. A configuration without one
    // fails here with IllegalArgumentException, not later when the file is opened.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final q1.c_2.b_2 _sqliteConfig = new q1.c_2.b_2(_context, config.name, _openCallback, false);
    return config.sqliteOpenHelperFactory.a(_sqliteConfig);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Change tracking covers only the tables named here. This list must hold all fifteen tables
    // from createAllTables, or queries on a missing one will not refresh after writes. The empty
    // shadow and view maps match a schema with no FTS tables and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "photo_master","photo_attr","local_file","upload","bucket","album","photo_to_album","family","family_member","photo_search_result","album_search_result","photo_filter","shared_link","collaborator","mgr_34_35_deleted_photo");
  }

  /**
   * All DELETE statements run in one transaction, so if one fails, every table is left as it was.
   * endTransaction sits in finally, so the transaction is always closed, even when a DELETE
   * throws.
   */
  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread. Clearing fifteen tables and rebuilding the
    // file is too slow for it.
    super.assertNotMainThread();
    final q1.b_2 _db = super.getOpenHelper().N();
    try {
      super.beginTransaction();
      // DELETE without WHERE removes every row but keeps the AUTOINCREMENT counters. A table whose
      // last id was 500 hands out 501 after clearing, not 1. room_master_table is not in this
      // list, so the stored identity hash survives the clear.
      _db.l("DELETE FROM `photo_master`");
      _db.l("DELETE FROM `photo_attr`");
      _db.l("DELETE FROM `local_file`");
      _db.l("DELETE FROM `upload`");
      _db.l("DELETE FROM `bucket`");
      _db.l("DELETE FROM `album`");
      _db.l("DELETE FROM `photo_to_album`");
      _db.l("DELETE FROM `family`");
      _db.l("DELETE FROM `family_member`");
      _db.l("DELETE FROM `photo_search_result`");
      _db.l("DELETE FROM `album_search_result`");
      _db.l("DELETE FROM `photo_filter`");
      _db.l("DELETE FROM `shared_link`");
      _db.l("DELETE FROM `collaborator`");
      _db.l("DELETE FROM `mgr_34_35_deleted_photo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.Q("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.b0()) {
        _db.l("VACUUM");
      }
    }
  }

  /**
   * There is one entry per DAO getter below, twelve in all. A new DAO needs both a getter and an
   * entry here.
   */
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TimelineDao.class, TimelineDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UploadDao.class, UploadDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BucketDao.class, BucketDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AlbumsDao.class, AlbumsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AlbumContentDao.class, AlbumContentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FamilyDao.class, FamilyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SearchResultDao.class, SearchResultDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SharedLinkDao.class, SharedLinkDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CollaboratorDao.class, CollaboratorDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CleanerExtDao.class, CleanerExtDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MgrDao_34_35.class, MgrDao_34_35_Impl.getRequiredConverters());
    _typeConvertersMap.put(TestDao.class, TestDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends l1.a_2>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends l1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends l1.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<l1.b_2> getAutoMigrations(
      Map<Class<? extends l1.a_2>, l1.a_2> autoMigrationSpecs) {
    // No automatic migrations exist here. Both the spec set above and this list are empty, so no
    // step between versions is covered by an automatic migration.
    final List<l1.b_2> _autoMigrations = Arrays.asList(new l1.b_2[0]);
    return _autoMigrations;
  }

  /**
   * The first check returns without locking once the DAO exists. The second check inside the lock
   * stops two threads that both saw null from each creating an instance. At most one
   * TimelineDao_Impl exists per database object.
   */
  @Override
  public TimelineDao timelineDao() {
    if (_timelineDao != null) {
      return _timelineDao;
    } else {
      // The lock is this database object, shared by all twelve getters. A first call to any getter
      // briefly blocks first calls to the others.
      synchronized(this) {
        if(_timelineDao == null) {
          _timelineDao = new TimelineDao_Impl(this);
        }
        return _timelineDao;
      }
    }
  }

  @Override
  public UploadDao uploadDao() {
    if (_uploadDao != null) {
      return _uploadDao;
    } else {
      synchronized(this) {
        if(_uploadDao == null) {
          _uploadDao = new UploadDao_Impl(this);
        }
        return _uploadDao;
      }
    }
  }

  @Override
  public BucketDao bucketDao() {
    if (_bucketDao != null) {
      return _bucketDao;
    } else {
      synchronized(this) {
        if(_bucketDao == null) {
          _bucketDao = new BucketDao_Impl(this);
        }
        return _bucketDao;
      }
    }
  }

  @Override
  public AlbumsDao albumsDao() {
    if (_albumsDao != null) {
      return _albumsDao;
    } else {
      synchronized(this) {
        if(_albumsDao == null) {
          _albumsDao = new AlbumsDao_Impl(this);
        }
        return _albumsDao;
      }
    }
  }

  @Override
  public AlbumContentDao albumContentDao() {
    if (_albumContentDao != null) {
      return _albumContentDao;
    } else {
      synchronized(this) {
        if(_albumContentDao == null) {
          _albumContentDao = new AlbumContentDao_Impl(this);
        }
        return _albumContentDao;
      }
    }
  }

  @Override
  public CleanerExtDao cleanerExtDao() {
    if (_cleanerExtDao != null) {
      return _cleanerExtDao;
    } else {
      synchronized(this) {
        if(_cleanerExtDao == null) {
          _cleanerExtDao = new CleanerExtDao_Impl(this);
        }
        return _cleanerExtDao;
      }
    }
  }

  @Override
  public FamilyDao familyDao() {
    if (_familyDao != null) {
      return _familyDao;
    } else {
      synchronized(this) {
        if(_familyDao == null) {
          _familyDao = new FamilyDao_Impl(this);
        }
        return _familyDao;
      }
    }
  }

  @Override
  public SearchResultDao searchResultDao() {
    if (_searchResultDao != null) {
      return _searchResultDao;
    } else {
      synchronized(this) {
        if(_searchResultDao == null) {
          _searchResultDao = new SearchResultDao_Impl(this);
        }
        return _searchResultDao;
      }
    }
  }

  @Override
  public SharedLinkDao sharedLinkDao() {
    if (_sharedLinkDao != null) {
      return _sharedLinkDao;
    } else {
      synchronized(this) {
        if(_sharedLinkDao == null) {
          _sharedLinkDao = new SharedLinkDao_Impl(this);
        }
        return _sharedLinkDao;
      }
    }
  }

  @Override
  public CollaboratorDao collaboratorDao() {
    if (_collaboratorDao != null) {
      return _collaboratorDao;
    } else {
      synchronized(this) {
        if(_collaboratorDao == null) {
          _collaboratorDao = new CollaboratorDao_Impl(this);
        }
        return _collaboratorDao;
      }
    }
  }

  /**
   * The same single-instance rule applies to MgrDao_34_35, although its table is also listed with
   * the regular ones.
   */
  @Override
  public MgrDao_34_35 mgrDao_34_35() {
    if (_mgrDao3435 != null) {
      return _mgrDao3435;
    } else {
      synchronized(this) {
        if(_mgrDao3435 == null) {
          _mgrDao3435 = new MgrDao_34_35_Impl(this);
        }
        return _mgrDao3435;
      }
    }
  }

  @Override
  public TestDao testDao() {
    if (_testDao != null) {
      return _testDao;
    } else {
      synchronized(this) {
        if(_testDao == null) {
          _testDao = new TestDao_Impl(this);
        }
        return _testDao;
      }
    }
  }
}
