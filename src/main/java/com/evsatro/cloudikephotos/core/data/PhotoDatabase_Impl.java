/*
 * Defines the SQLite schema of the photo database and hands out one lazily built DAO per getter.
 * The schema has fifteen tables plus room_master_table. createOpenHelper wraps a RoomOpenHelper
 * delegate whose callbacks create, drop and validate those tables and pass open, create and
 * destructive-migration events on to the registered mCallbacks; the configured factory then builds
 * the real helper from it. The same fifteen table names appear in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables, so a schema change must touch
 * all five together with the version and the identity string. Each of the twelve DAO getters
 * creates its implementation once, under the database object's own lock, and reuses it afterwards.
 */
package com.evsatro.cloudikephotos.core.data;

import androidx.room.migration.Migration;
import androidx.room.migration.AutoMigrationSpec;

import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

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

import androidx.room.util.TableInfo;

/**
 * Implements the abstract hooks of PhotoDatabase: building the open helper, the invalidation
 * tracker, clearing of all tables, converter and migration lookups, and one getter per DAO.
 */
public final class PhotoDatabase_Impl extends PhotoDatabase {
  /**
   * Twelve lazily built DAO instances, one per getter below. Each starts null and is written at
   * most once, inside synchronized(this). Each is volatile so that a thread reading it outside the
   * lock sees a fully constructed object rather than a partly initialized one.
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

  /**
   * Named _mgrDao3435 while its getter is mgrDao_34_35; keep both spellings in mind when searching
   * for uses.
   */
  private volatile MgrDao_34_35 _mgrDao3435;

  private volatile TestDao _testDao;

  /**
   * Builds the SQLite open helper for this database. It wraps the schema callbacks below in a
   * RoomOpenHelper, checks the context and lets the factory from the configuration create the
   * helper. None of the delegate's methods run here; they run later, when the helper opens the
   * file.
   */
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate is constructed with 48, the version handed to RoomOpenHelper, and two strings
    // follow the delegate. The first string is the same literal that createAllTables writes into
    // room_master_table, so the two must always change together.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(48) {
      // Creates every table and index on an empty file and then stamps room_master_table. No table
      // declares a foreign key, so the statements do not depend on one another. Each uses IF NOT
      // EXISTS, so an existing table with the same name is kept as it is even if its columns
      // differ; only onValidateSchema would detect that.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // photo_master: photo_autoid is AUTOINCREMENT, so SQLite never reuses an id, even after
        // rows are deleted. The nullable columns here (backend_id, user_id, the timestamps and
        // URLs) must stay nullable in onValidateSchema too. NOT NULL columns such as upload_status
        // need a value on every insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `photo_master` (`photo_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_p` INTEGER NOT NULL, `backend_id` TEXT, `user_id` INTEGER, `created_at` INTEGER, `updated_at` INTEGER, `deleted_at` INTEGER, `created_orig_at` INTEGER NOT NULL, `description` TEXT, `self_url` TEXT, `preview_url` TEXT, `small_url` TEXT, `middle_url` TEXT, `content_url` TEXT, `client_created_at` INTEGER, `client_modified_at` INTEGER, `backend_is_exist` INTEGER NOT NULL, `backend_trash_is_exist` INTEGER NOT NULL, `upload_status` TEXT NOT NULL, `is_deleted` INTEGER NOT NULL, `is_my_own_photo` INTEGER NOT NULL)");
        // Three single-column indexes on photo_master follow. Their names, columns and ascending
        // order must match the index descriptors built in onValidateSchema.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_backend_id` ON `photo_master` (`backend_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_attr_id_p` ON `photo_master` (`attr_id_p`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_created_orig_at` ON `photo_master` (`created_orig_at`)");
        // photo_attr: apart from the key, every column except file_path and file_local_id is NOT
        // NULL, including longitude, latitude and checksum, so each row must supply values for
        // them. checksum gets its own index next.
        db.execSQL("CREATE TABLE IF NOT EXISTS `photo_attr` (`attr_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_id` INTEGER NOT NULL, `file_path` TEXT, `file_local_id` INTEGER, `media_type` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `size` INTEGER NOT NULL, `checksum` TEXT NOT NULL, `is_bucket_enabled_a` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_attr_checksum` ON `photo_attr` (`checksum`)");
        // local_file: all nine columns are NOT NULL. attr_id_f, local_id and is_bucket_enabled_f
        // each get a separate index right after.
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_file` (`file_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_f` INTEGER NOT NULL, `local_id` INTEGER NOT NULL, `path` TEXT NOT NULL, `bucket_id_f` TEXT NOT NULL, `taken_at` INTEGER NOT NULL, `added_at` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `is_bucket_enabled_f` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_attr_id_f` ON `local_file` (`attr_id_f`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_local_id` ON `local_file` (`local_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_is_bucket_enabled_f` ON `local_file` (`is_bucket_enabled_f`)");
        // upload: each row carries a retry_count, a next_retry_at time and a REAL progress. Only
        // next_retry_at is indexed, which serves queries that filter or sort on it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `upload` (`upload_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `photo_id` INTEGER NOT NULL, `worker_id` TEXT NOT NULL, `operation_id` TEXT, `proxy_upload_id` TEXT, `is_forced` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `next_retry_at` INTEGER NOT NULL, `progress` REAL NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_upload_next_retry_at` ON `upload` (`next_retry_at`)");
        // bucket uses a caller-supplied TEXT primary key instead of an autoincrement id, so no two
        // rows can share a bucket_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `bucket` (`bucket_id` TEXT NOT NULL, `path` TEXT NOT NULL, `name` TEXT NOT NULL, `is_enabled` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`bucket_id`))");
        // album: keyed by TEXT album_id. Its created, updated, first and last photo times are
        // INTEGER and NOT NULL, unlike the TEXT timestamps of shared_link and collaborator.
        db.execSQL("CREATE TABLE IF NOT EXISTS `album` (`album_id` TEXT NOT NULL, `album_created_at` INTEGER NOT NULL, `album_updated_at` INTEGER NOT NULL, `album_description` TEXT, `album_type` TEXT NOT NULL, `smart_algorithm` TEXT, `photo_count` INTEGER NOT NULL, `first_photo_created_at` INTEGER NOT NULL, `last_photo_created_at` INTEGER NOT NULL, `shared_hash` TEXT, `shared_edit` INTEGER NOT NULL, `shared_link` TEXT, `self_link` TEXT, `share_link` TEXT, `set_share_link` TEXT, `items_link` TEXT, `operations_link` TEXT, `is_exist` INTEGER NOT NULL, `is_my_own` INTEGER NOT NULL, PRIMARY KEY(`album_id`))");
        // photo_to_album: composite key (photo_id_r, album_id_r), so a photo id appears at most
        // once per album but can sit in many albums. Key column order matters; onValidateSchema
        // gives photo_id_r position 1 and album_id_r position 2 to match it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `photo_to_album` (`photo_id_r` TEXT NOT NULL, `album_id_r` TEXT NOT NULL, `status` TEXT NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`photo_id_r`, `album_id_r`))");
        // family: the two invite columns are the only nullable ones. Everything else, including
        // shared_user_id, needs a value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `family` (`family_id` TEXT NOT NULL, `family_name` TEXT NOT NULL, `family_owner_id` INTEGER NOT NULL, `family_is_opened` INTEGER NOT NULL, `shared_user_id` INTEGER NOT NULL, `family_created_at` INTEGER NOT NULL, `family_updated_at` INTEGER NOT NULL, `family_invite_hash` TEXT, `family_invite_expires_at` INTEGER, PRIMARY KEY(`family_id`))");
        // family_member: member_family_id is TEXT like family.family_id but is a plain column,
        // with neither an index nor a foreign key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `family_member` (`member_id` TEXT NOT NULL, `member_name` TEXT NOT NULL, `member_user_id` INTEGER NOT NULL, `member_family_id` TEXT NOT NULL, `member_role` TEXT NOT NULL, PRIMARY KEY(`member_id`))");
        // photo_search_result: unlike in photo_master, backend_id here is NOT NULL and is the
        // primary key, so each backend id appears once. created_orig_at is indexed on the next
        // line.
        db.execSQL("CREATE TABLE IF NOT EXISTS `photo_search_result` (`backend_id` TEXT NOT NULL, `created_orig_at` INTEGER NOT NULL, `is_cover` INTEGER NOT NULL, PRIMARY KEY(`backend_id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_search_result_created_orig_at` ON `photo_search_result` (`created_orig_at`)");
        // album_search_result holds nothing but album ids, one row each.
        db.execSQL("CREATE TABLE IF NOT EXISTS `album_search_result` (`album_id` TEXT NOT NULL, PRIMARY KEY(`album_id`))");
        // photo_filter: both filter columns are nullable, so a row may leave either one unset.
        db.execSQL("CREATE TABLE IF NOT EXISTS `photo_filter` (`filter_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `is_uploaded` INTEGER, `media_type` TEXT)");
        // shared_link: keyed by album_id, so there is at most one row per album. created_at,
        // updated_at and expires are TEXT, so SQLite compares and sorts them as strings, not
        // numbers.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shared_link` (`album_id` TEXT NOT NULL, `access_type` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `expires` TEXT NOT NULL, `permission` TEXT NOT NULL, `collaborators_count` INTEGER, `self_link` TEXT, `public_link` TEXT NOT NULL, `is_exist` INTEGER NOT NULL, `is_my_own` INTEGER NOT NULL, PRIMARY KEY(`album_id`))");
        // collaborator: keyed by its own TEXT id. album_id is an ordinary NOT NULL column, so one
        // album can have many collaborators. first_opened_at is the only nullable timestamp.
        db.execSQL("CREATE TABLE IF NOT EXISTS `collaborator` (`id` TEXT NOT NULL, `album_id` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `phone_or_email` TEXT NOT NULL, `permission` TEXT NOT NULL, `first_opened_at` TEXT, `self_link` TEXT, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // mgr_34_35_deleted_photo: keyed by local_path, with all four columns NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `mgr_34_35_deleted_photo` (`local_path` TEXT NOT NULL, `file_name` TEXT NOT NULL, `file_size` INTEGER NOT NULL, `backend_id` TEXT NOT NULL, PRIMARY KEY(`local_path`))");
        // Composite index over local_path, file_name and file_size, in that order. SQLite can use
        // it for lookups that constrain local_path first. Its column list and ASC orders must
        // match the descriptor in onValidateSchema.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_mgr_34_35_deleted_photo_local_path_file_name_file_size` ON `mgr_34_35_deleted_photo` (`local_path`, `file_name`, `file_size`)");
        // room_master_table stores the identity string that RoomOpenHelper reads when it opens the
        // file. It is created here but is not listed in dropAllTables, clearAllTables or the
        // invalidation tracker.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single identity row, so running createAllTables
        // again overwrites that row instead of adding a second one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '995d1b6fb84362024ae9234f8e523b2a')");
      }

      // Drops the fifteen schema tables, but not room_master_table, and only then calls
      // onDestructiveMigration on each registered callback, so callbacks see the tables already
      // gone. IF EXISTS lets it run on a file where some tables were never created.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `photo_master`");
        db.execSQL("DROP TABLE IF EXISTS `photo_attr`");
        db.execSQL("DROP TABLE IF EXISTS `local_file`");
        db.execSQL("DROP TABLE IF EXISTS `upload`");
        db.execSQL("DROP TABLE IF EXISTS `bucket`");
        db.execSQL("DROP TABLE IF EXISTS `album`");
        db.execSQL("DROP TABLE IF EXISTS `photo_to_album`");
        db.execSQL("DROP TABLE IF EXISTS `family`");
        db.execSQL("DROP TABLE IF EXISTS `family_member`");
        db.execSQL("DROP TABLE IF EXISTS `photo_search_result`");
        db.execSQL("DROP TABLE IF EXISTS `album_search_result`");
        db.execSQL("DROP TABLE IF EXISTS `photo_filter`");
        db.execSQL("DROP TABLE IF EXISTS `shared_link`");
        db.execSQL("DROP TABLE IF EXISTS `collaborator`");
        db.execSQL("DROP TABLE IF EXISTS `mgr_34_35_deleted_photo`");
        // mCallbacks is null when no callbacks were configured. The indexed loop calls them in
        // list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Passes the first-time creation event on to every registered callback. It runs no SQL of
      // its own, so schema statements belong in createAllTables.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs each time the helper opens a connection to the file.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stores the connection on the RoomDatabase before the tracker is prepared and before any
        // callback runs, so anything they call that reads the stored connection finds it set.
        mDatabase = db;
        // Prepares change tracking on this connection for the tables named in
        // createInvalidationTracker.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Before migration SQL runs, removes any FTS content sync triggers that Room created, so the
      // migration does not fire them.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty; nothing extra is done after migrations complete.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Compares each of the fifteen tables on disk with the expected description, in the same
      // order as createAllTables, and stops at the first mismatch. On a mismatch it returns an
      // invalid result whose message names the table, its entity class and both descriptions.
      // Every column, index and key position here must mirror the CREATE statements exactly.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The map's initial capacity is the column count, 21 for photo_master; it is only a sizing
        // hint.
        final HashMap<String, TableInfo.Column> _columnsPhotoMaster = new HashMap<String, TableInfo.Column>(21);
        // Column arguments are name, type affinity, not-null flag, primary key position, default
        // value and origin. Here true and 1 mean photo_autoid is NOT NULL and is the first and
        // only key column. attr_id_p below has true and 0: NOT NULL but not in the key. backend_id
        // has false and 0: nullable. The default is null throughout, matching CREATE statements
        // with no DEFAULT clause.
        _columnsPhotoMaster.put("photo_autoid", new TableInfo.Column("photo_autoid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("attr_id_p", new TableInfo.Column("attr_id_p", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("backend_id", new TableInfo.Column("backend_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("created_at", new TableInfo.Column("created_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("created_orig_at", new TableInfo.Column("created_orig_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("self_url", new TableInfo.Column("self_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("preview_url", new TableInfo.Column("preview_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("small_url", new TableInfo.Column("small_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("middle_url", new TableInfo.Column("middle_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("content_url", new TableInfo.Column("content_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("client_created_at", new TableInfo.Column("client_created_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("client_modified_at", new TableInfo.Column("client_modified_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("backend_is_exist", new TableInfo.Column("backend_is_exist", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("backend_trash_is_exist", new TableInfo.Column("backend_trash_is_exist", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("upload_status", new TableInfo.Column("upload_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoMaster.put("is_my_own_photo", new TableInfo.Column("is_my_own_photo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty because photo_master declares no foreign key; every foreign-key set in this method
        // is empty for the same reason.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotoMaster = new HashSet<TableInfo.ForeignKey>(0);
        // Index arguments are name, unique flag, columns and sort orders. All three indexes are
        // non-unique, single-column and ascending, which is how SQLite records an index created
        // without ASC or DESC.
        final HashSet<TableInfo.Index> _indicesPhotoMaster = new HashSet<TableInfo.Index>(3);
        _indicesPhotoMaster.add(new TableInfo.Index("index_photo_master_backend_id", false, Arrays.asList("backend_id"), Arrays.asList("ASC")));
        _indicesPhotoMaster.add(new TableInfo.Index("index_photo_master_attr_id_p", false, Arrays.asList("attr_id_p"), Arrays.asList("ASC")));
        _indicesPhotoMaster.add(new TableInfo.Index("index_photo_master_created_orig_at", false, Arrays.asList("created_orig_at"), Arrays.asList("ASC")));
        // Expected description, assembled from the table name, the column map, the foreign keys
        // and the indexes.
        final TableInfo _infoPhotoMaster = new TableInfo("photo_master", _columnsPhotoMaster, _foreignKeysPhotoMaster, _indicesPhotoMaster);
        // Reads what the open file holds for photo_master. A missing table yields a description
        // with no columns, so the comparison below fails.
        final TableInfo _existingPhotoMaster = TableInfo.read(db, "photo_master");
        // Any difference in a column's affinity, nullability or key position, or in the index set,
        // ends validation here with the first failing table.
        if (!_infoPhotoMaster.equals(_existingPhotoMaster)) {
          // The message gives the table name, the entity class in parentheses and the expected and
          // found descriptions, so the two can be compared side by side.
          return new RoomOpenHelper.ValidationResult(false, "photo_master(com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity).\n"
                  + " Expected:\n" + _infoPhotoMaster + "\n"
                  + " Found:\n" + _existingPhotoMaster);
        }
        // photo_attr: 13 columns, of which only file_path and file_local_id are nullable, plus the
        // single checksum index.
        final HashMap<String, TableInfo.Column> _columnsPhotoAttr = new HashMap<String, TableInfo.Column>(13);
        _columnsPhotoAttr.put("attr_autoid", new TableInfo.Column("attr_autoid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("file_id", new TableInfo.Column("file_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("file_local_id", new TableInfo.Column("file_local_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("media_type", new TableInfo.Column("media_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("mime_type", new TableInfo.Column("mime_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("checksum", new TableInfo.Column("checksum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoAttr.put("is_bucket_enabled_a", new TableInfo.Column("is_bucket_enabled_a", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotoAttr = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotoAttr = new HashSet<TableInfo.Index>(1);
        _indicesPhotoAttr.add(new TableInfo.Index("index_photo_attr_checksum", false, Arrays.asList("checksum"), Arrays.asList("ASC")));
        final TableInfo _infoPhotoAttr = new TableInfo("photo_attr", _columnsPhotoAttr, _foreignKeysPhotoAttr, _indicesPhotoAttr);
        final TableInfo _existingPhotoAttr = TableInfo.read(db, "photo_attr");
        if (!_infoPhotoAttr.equals(_existingPhotoAttr)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_attr(com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity).\n"
                  + " Expected:\n" + _infoPhotoAttr + "\n"
                  + " Found:\n" + _existingPhotoAttr);
        }
        // local_file: nine NOT NULL columns and three indexes, the same set that createAllTables
        // creates.
        final HashMap<String, TableInfo.Column> _columnsLocalFile = new HashMap<String, TableInfo.Column>(9);
        _columnsLocalFile.put("file_autoid", new TableInfo.Column("file_autoid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalFile.put("attr_id_f", new TableInfo.Column("attr_id_f", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalFile.put("local_id", new TableInfo.Column("local_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalFile.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalFile.put("bucket_id_f", new TableInfo.Column("bucket_id_f", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalFile.put("taken_at", new TableInfo.Column("taken_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalFile.put("added_at", new TableInfo.Column("added_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalFile.put("modified_at", new TableInfo.Column("modified_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalFile.put("is_bucket_enabled_f", new TableInfo.Column("is_bucket_enabled_f", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalFile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalFile = new HashSet<TableInfo.Index>(3);
        _indicesLocalFile.add(new TableInfo.Index("index_local_file_attr_id_f", false, Arrays.asList("attr_id_f"), Arrays.asList("ASC")));
        _indicesLocalFile.add(new TableInfo.Index("index_local_file_local_id", false, Arrays.asList("local_id"), Arrays.asList("ASC")));
        _indicesLocalFile.add(new TableInfo.Index("index_local_file_is_bucket_enabled_f", false, Arrays.asList("is_bucket_enabled_f"), Arrays.asList("ASC")));
        final TableInfo _infoLocalFile = new TableInfo("local_file", _columnsLocalFile, _foreignKeysLocalFile, _indicesLocalFile);
        final TableInfo _existingLocalFile = TableInfo.read(db, "local_file");
        if (!_infoLocalFile.equals(_existingLocalFile)) {
          return new RoomOpenHelper.ValidationResult(false, "local_file(com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity).\n"
                  + " Expected:\n" + _infoLocalFile + "\n"
                  + " Found:\n" + _existingLocalFile);
        }
        // upload: operation_id and proxy_upload_id are the nullable columns, and progress uses
        // REAL affinity.
        final HashMap<String, TableInfo.Column> _columnsUpload = new HashMap<String, TableInfo.Column>(9);
        _columnsUpload.put("upload_autoid", new TableInfo.Column("upload_autoid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpload.put("photo_id", new TableInfo.Column("photo_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpload.put("worker_id", new TableInfo.Column("worker_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpload.put("operation_id", new TableInfo.Column("operation_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpload.put("proxy_upload_id", new TableInfo.Column("proxy_upload_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpload.put("is_forced", new TableInfo.Column("is_forced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpload.put("retry_count", new TableInfo.Column("retry_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpload.put("next_retry_at", new TableInfo.Column("next_retry_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpload.put("progress", new TableInfo.Column("progress", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUpload = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUpload = new HashSet<TableInfo.Index>(1);
        _indicesUpload.add(new TableInfo.Index("index_upload_next_retry_at", false, Arrays.asList("next_retry_at"), Arrays.asList("ASC")));
        final TableInfo _infoUpload = new TableInfo("upload", _columnsUpload, _foreignKeysUpload, _indicesUpload);
        final TableInfo _existingUpload = TableInfo.read(db, "upload");
        if (!_infoUpload.equals(_existingUpload)) {
          return new RoomOpenHelper.ValidationResult(false, "upload(com.evsatro.cloudikephotos.core.data.entity.UploadEntity).\n"
                  + " Expected:\n" + _infoUpload + "\n"
                  + " Found:\n" + _existingUpload);
        }
        // bucket: a TEXT key at position 1 and no indexes, so its index set is empty.
        final HashMap<String, TableInfo.Column> _columnsBucket = new HashMap<String, TableInfo.Column>(5);
        _columnsBucket.put("bucket_id", new TableInfo.Column("bucket_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBucket.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBucket.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBucket.put("is_enabled", new TableInfo.Column("is_enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBucket.put("is_exist", new TableInfo.Column("is_exist", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBucket = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBucket = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBucket = new TableInfo("bucket", _columnsBucket, _foreignKeysBucket, _indicesBucket);
        final TableInfo _existingBucket = TableInfo.read(db, "bucket");
        if (!_infoBucket.equals(_existingBucket)) {
          return new RoomOpenHelper.ValidationResult(false, "bucket(com.evsatro.cloudikephotos.core.data.entity.BucketEntity).\n"
                  + " Expected:\n" + _infoBucket + "\n"
                  + " Found:\n" + _existingBucket);
        }
        // album: 19 columns. album_description, smart_algorithm, shared_hash and the six link
        // columns are nullable, nine in all.
        final HashMap<String, TableInfo.Column> _columnsAlbum = new HashMap<String, TableInfo.Column>(19);
        _columnsAlbum.put("album_id", new TableInfo.Column("album_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("album_created_at", new TableInfo.Column("album_created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("album_updated_at", new TableInfo.Column("album_updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("album_description", new TableInfo.Column("album_description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("album_type", new TableInfo.Column("album_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("smart_algorithm", new TableInfo.Column("smart_algorithm", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("photo_count", new TableInfo.Column("photo_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("first_photo_created_at", new TableInfo.Column("first_photo_created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("last_photo_created_at", new TableInfo.Column("last_photo_created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("shared_hash", new TableInfo.Column("shared_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("shared_edit", new TableInfo.Column("shared_edit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("shared_link", new TableInfo.Column("shared_link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("self_link", new TableInfo.Column("self_link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("set_share_link", new TableInfo.Column("set_share_link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("items_link", new TableInfo.Column("items_link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("operations_link", new TableInfo.Column("operations_link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("is_exist", new TableInfo.Column("is_exist", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbum.put("is_my_own", new TableInfo.Column("is_my_own", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlbum = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlbum = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlbum = new TableInfo("album", _columnsAlbum, _foreignKeysAlbum, _indicesAlbum);
        final TableInfo _existingAlbum = TableInfo.read(db, "album");
        if (!_infoAlbum.equals(_existingAlbum)) {
          return new RoomOpenHelper.ValidationResult(false, "album(com.evsatro.cloudikephotos.core.data.entity.AlbumEntity).\n"
                  + " Expected:\n" + _infoAlbum + "\n"
                  + " Found:\n" + _existingAlbum);
        }
        final HashMap<String, TableInfo.Column> _columnsPhotoToAlbum = new HashMap<String, TableInfo.Column>(4);
        // Key position 1 for photo_id_r and 2 for album_id_r reflects PRIMARY KEY(photo_id_r,
        // album_id_r). Swapping the order in the CREATE statement would require swapping these
        // numbers too.
        _columnsPhotoToAlbum.put("photo_id_r", new TableInfo.Column("photo_id_r", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoToAlbum.put("album_id_r", new TableInfo.Column("album_id_r", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoToAlbum.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoToAlbum.put("is_exist", new TableInfo.Column("is_exist", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotoToAlbum = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotoToAlbum = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhotoToAlbum = new TableInfo("photo_to_album", _columnsPhotoToAlbum, _foreignKeysPhotoToAlbum, _indicesPhotoToAlbum);
        final TableInfo _existingPhotoToAlbum = TableInfo.read(db, "photo_to_album");
        if (!_infoPhotoToAlbum.equals(_existingPhotoToAlbum)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_to_album(com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity).\n"
                  + " Expected:\n" + _infoPhotoToAlbum + "\n"
                  + " Found:\n" + _existingPhotoToAlbum);
        }
        // family: nine columns, of which family_invite_hash and family_invite_expires_at are
        // nullable.
        final HashMap<String, TableInfo.Column> _columnsFamily = new HashMap<String, TableInfo.Column>(9);
        _columnsFamily.put("family_id", new TableInfo.Column("family_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamily.put("family_name", new TableInfo.Column("family_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamily.put("family_owner_id", new TableInfo.Column("family_owner_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamily.put("family_is_opened", new TableInfo.Column("family_is_opened", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamily.put("shared_user_id", new TableInfo.Column("shared_user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamily.put("family_created_at", new TableInfo.Column("family_created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamily.put("family_updated_at", new TableInfo.Column("family_updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamily.put("family_invite_hash", new TableInfo.Column("family_invite_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamily.put("family_invite_expires_at", new TableInfo.Column("family_invite_expires_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFamily = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFamily = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFamily = new TableInfo("family", _columnsFamily, _foreignKeysFamily, _indicesFamily);
        final TableInfo _existingFamily = TableInfo.read(db, "family");
        if (!_infoFamily.equals(_existingFamily)) {
          return new RoomOpenHelper.ValidationResult(false, "family(com.evsatro.cloudikephotos.core.data.entity.FamilyEntity).\n"
                  + " Expected:\n" + _infoFamily + "\n"
                  + " Found:\n" + _existingFamily);
        }
        // family_member: all five columns are NOT NULL, with member_id at key position 1.
        final HashMap<String, TableInfo.Column> _columnsFamilyMember = new HashMap<String, TableInfo.Column>(5);
        _columnsFamilyMember.put("member_id", new TableInfo.Column("member_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamilyMember.put("member_name", new TableInfo.Column("member_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamilyMember.put("member_user_id", new TableInfo.Column("member_user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamilyMember.put("member_family_id", new TableInfo.Column("member_family_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamilyMember.put("member_role", new TableInfo.Column("member_role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFamilyMember = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFamilyMember = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFamilyMember = new TableInfo("family_member", _columnsFamilyMember, _foreignKeysFamilyMember, _indicesFamilyMember);
        final TableInfo _existingFamilyMember = TableInfo.read(db, "family_member");
        if (!_infoFamilyMember.equals(_existingFamilyMember)) {
          return new RoomOpenHelper.ValidationResult(false, "family_member(com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity).\n"
                  + " Expected:\n" + _infoFamilyMember + "\n"
                  + " Found:\n" + _existingFamilyMember);
        }
        // photo_search_result: backend_id is NOT NULL at key position 1, the reverse of the
        // nullable backend_id in photo_master.
        final HashMap<String, TableInfo.Column> _columnsPhotoSearchResult = new HashMap<String, TableInfo.Column>(3);
        _columnsPhotoSearchResult.put("backend_id", new TableInfo.Column("backend_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoSearchResult.put("created_orig_at", new TableInfo.Column("created_orig_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoSearchResult.put("is_cover", new TableInfo.Column("is_cover", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotoSearchResult = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotoSearchResult = new HashSet<TableInfo.Index>(1);
        _indicesPhotoSearchResult.add(new TableInfo.Index("index_photo_search_result_created_orig_at", false, Arrays.asList("created_orig_at"), Arrays.asList("ASC")));
        final TableInfo _infoPhotoSearchResult = new TableInfo("photo_search_result", _columnsPhotoSearchResult, _foreignKeysPhotoSearchResult, _indicesPhotoSearchResult);
        final TableInfo _existingPhotoSearchResult = TableInfo.read(db, "photo_search_result");
        if (!_infoPhotoSearchResult.equals(_existingPhotoSearchResult)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_search_result(com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity).\n"
                  + " Expected:\n" + _infoPhotoSearchResult + "\n"
                  + " Found:\n" + _existingPhotoSearchResult);
        }
        // album_search_result has a single key column and nothing else to compare.
        final HashMap<String, TableInfo.Column> _columnsAlbumSearchResult = new HashMap<String, TableInfo.Column>(1);
        _columnsAlbumSearchResult.put("album_id", new TableInfo.Column("album_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlbumSearchResult = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlbumSearchResult = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlbumSearchResult = new TableInfo("album_search_result", _columnsAlbumSearchResult, _foreignKeysAlbumSearchResult, _indicesAlbumSearchResult);
        final TableInfo _existingAlbumSearchResult = TableInfo.read(db, "album_search_result");
        if (!_infoAlbumSearchResult.equals(_existingAlbumSearchResult)) {
          return new RoomOpenHelper.ValidationResult(false, "album_search_result(com.evsatro.cloudikephotos.core.data.entity.SearchResultAlbumEntity).\n"
                  + " Expected:\n" + _infoAlbumSearchResult + "\n"
                  + " Found:\n" + _existingAlbumSearchResult);
        }
        // photo_filter: is_uploaded and media_type are nullable here, whereas
        // photo_attr.media_type is NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsPhotoFilter = new HashMap<String, TableInfo.Column>(3);
        _columnsPhotoFilter.put("filter_autoid", new TableInfo.Column("filter_autoid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoFilter.put("is_uploaded", new TableInfo.Column("is_uploaded", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoFilter.put("media_type", new TableInfo.Column("media_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotoFilter = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotoFilter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhotoFilter = new TableInfo("photo_filter", _columnsPhotoFilter, _foreignKeysPhotoFilter, _indicesPhotoFilter);
        final TableInfo _existingPhotoFilter = TableInfo.read(db, "photo_filter");
        if (!_infoPhotoFilter.equals(_existingPhotoFilter)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_filter(com.evsatro.cloudikephotos.core.data.entity.PhotoFilterEntity).\n"
                  + " Expected:\n" + _infoPhotoFilter + "\n"
                  + " Found:\n" + _existingPhotoFilter);
        }
        // shared_link: created_at, updated_at and expires have TEXT affinity here. Changing them
        // to INTEGER would need the same change in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsSharedLink = new HashMap<String, TableInfo.Column>(11);
        _columnsSharedLink.put("album_id", new TableInfo.Column("album_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedLink.put("access_type", new TableInfo.Column("access_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedLink.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedLink.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedLink.put("expires", new TableInfo.Column("expires", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedLink.put("permission", new TableInfo.Column("permission", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedLink.put("collaborators_count", new TableInfo.Column("collaborators_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedLink.put("self_link", new TableInfo.Column("self_link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedLink.put("public_link", new TableInfo.Column("public_link", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedLink.put("is_exist", new TableInfo.Column("is_exist", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedLink.put("is_my_own", new TableInfo.Column("is_my_own", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSharedLink = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSharedLink = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSharedLink = new TableInfo("shared_link", _columnsSharedLink, _foreignKeysSharedLink, _indicesSharedLink);
        final TableInfo _existingSharedLink = TableInfo.read(db, "shared_link");
        if (!_infoSharedLink.equals(_existingSharedLink)) {
          return new RoomOpenHelper.ValidationResult(false, "shared_link(com.evsatro.cloudikephotos.core.data.entity.SharedLinkEntity).\n"
                  + " Expected:\n" + _infoSharedLink + "\n"
                  + " Found:\n" + _existingSharedLink);
        }
        // collaborator: nine columns keyed by id; first_opened_at and self_link are the nullable
        // ones.
        final HashMap<String, TableInfo.Column> _columnsCollaborator = new HashMap<String, TableInfo.Column>(9);
        _columnsCollaborator.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollaborator.put("album_id", new TableInfo.Column("album_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollaborator.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollaborator.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollaborator.put("phone_or_email", new TableInfo.Column("phone_or_email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollaborator.put("permission", new TableInfo.Column("permission", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollaborator.put("first_opened_at", new TableInfo.Column("first_opened_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollaborator.put("self_link", new TableInfo.Column("self_link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollaborator.put("is_exist", new TableInfo.Column("is_exist", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollaborator = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCollaborator = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollaborator = new TableInfo("collaborator", _columnsCollaborator, _foreignKeysCollaborator, _indicesCollaborator);
        final TableInfo _existingCollaborator = TableInfo.read(db, "collaborator");
        if (!_infoCollaborator.equals(_existingCollaborator)) {
          return new RoomOpenHelper.ValidationResult(false, "collaborator(com.evsatro.cloudikephotos.core.data.entity.CollaboratorEntity).\n"
                  + " Expected:\n" + _infoCollaborator + "\n"
                  + " Found:\n" + _existingCollaborator);
        }
        // mgr_34_35_deleted_photo: local_path is both the key and the first column of the
        // composite index.
        final HashMap<String, TableInfo.Column> _columnsMgrDeletedPhoto = new HashMap<String, TableInfo.Column>(4);
        _columnsMgrDeletedPhoto.put("local_path", new TableInfo.Column("local_path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMgrDeletedPhoto.put("file_name", new TableInfo.Column("file_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMgrDeletedPhoto.put("file_size", new TableInfo.Column("file_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMgrDeletedPhoto.put("backend_id", new TableInfo.Column("backend_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMgrDeletedPhoto = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMgrDeletedPhoto = new HashSet<TableInfo.Index>(1);
        // Column list and order list are parallel: three columns and three ASC entries, in the
        // same order as the CREATE INDEX statement.
        _indicesMgrDeletedPhoto.add(new TableInfo.Index("index_mgr_34_35_deleted_photo_local_path_file_name_file_size", false, Arrays.asList("local_path", "file_name", "file_size"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoMgrDeletedPhoto = new TableInfo("mgr_34_35_deleted_photo", _columnsMgrDeletedPhoto, _foreignKeysMgrDeletedPhoto, _indicesMgrDeletedPhoto);
        final TableInfo _existingMgrDeletedPhoto = TableInfo.read(db, "mgr_34_35_deleted_photo");
        if (!_infoMgrDeletedPhoto.equals(_existingMgrDeletedPhoto)) {
          return new RoomOpenHelper.ValidationResult(false, "mgr_34_35_deleted_photo(com.evsatro.cloudikephotos.core.data.migration.m_34_35.DeletedPhoto_Mgr_34_35).\n"
                  + " Expected:\n" + _infoMgrDeletedPhoto + "\n"
                  + " Found:\n" + _existingMgrDeletedPhoto);
        }
        // Reached only when all fifteen tables matched. A valid result carries a null message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "995d1b6fb84362024ae9234f8e523b2a", "4531b7cb100c34a43a6f75d14e266f74");
    // The configuration must carry a context; a null one fails here with IllegalArgumentException
    // before any helper is built.
    final Context _context = config.context;
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    // Binds the context, the database name from the configuration and the RoomOpenHelper callback.
    // The two boolean flags are fixed to false here rather than read from the configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(_context, config.name, _openCallback, false, false);
    // The factory comes from the configuration, so the configuration chooses the concrete helper
    // class. The delegate callbacks above run only once that helper opens the database.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /**
   * Builds the tracker that RoomDatabase uses to notify observers when these tables change.
   */
  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: there are no shadow tables, as used by FTS tables, and no views built
    // on these tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the same fifteen tables as createAllTables. room_master_table is left out, so writes
    // to it raise no notifications.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "photo_master","photo_attr","local_file","upload","bucket","album","photo_to_album","family","family_member","photo_search_result","album_search_result","photo_filter","shared_link","collaborator","mgr_34_35_deleted_photo");
  }

  /**
   * Deletes every row from the fifteen tables in one transaction. It then checkpoints the
   * write-ahead log and vacuums the file to give the freed space back.
   */
  @Override
  public void clearAllTables() {
    // Fails when called on the main thread unless the configuration allows main-thread queries,
    // because the work below blocks on disk.
    super.assertNotMainThread();
    // Gets the writable connection, opening the database if it is not open yet.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // If any DELETE throws, setTransactionSuccessful is never reached. endTransaction in finally
      // then rolls back, so no table is left half cleared.
      super.beginTransaction();
      // DELETE empties the rows but keeps the AUTOINCREMENT counters in sqlite_sequence. If the
      // highest photo_autoid ever used was 500, the next insert after clearing gets 501, not 1.
      // With no foreign keys, the order of the fifteen statements does not matter.
      _db.execSQL("DELETE FROM `photo_master`");
      _db.execSQL("DELETE FROM `photo_attr`");
      _db.execSQL("DELETE FROM `local_file`");
      _db.execSQL("DELETE FROM `upload`");
      _db.execSQL("DELETE FROM `bucket`");
      _db.execSQL("DELETE FROM `album`");
      _db.execSQL("DELETE FROM `photo_to_album`");
      _db.execSQL("DELETE FROM `family`");
      _db.execSQL("DELETE FROM `family_member`");
      _db.execSQL("DELETE FROM `photo_search_result`");
      _db.execSQL("DELETE FROM `album_search_result`");
      _db.execSQL("DELETE FROM `photo_filter`");
      _db.execSQL("DELETE FROM `shared_link`");
      _db.execSQL("DELETE FROM `collaborator`");
      _db.execSQL("DELETE FROM `mgr_34_35_deleted_photo`");
      // Marks the transaction for commit; reached only after all fifteen deletes succeeded.
      super.setTransactionSuccessful();
    } finally {
      // Runs whether or not the deletes succeeded, committing or rolling back accordingly.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller already held an outer
      // transaction, endTransaction above only closed the nested one, inTransaction stays true and
      // the vacuum is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each of the twelve DAO interfaces to the converter classes its implementation reports as
   * required. RoomDatabase checks these against the converters supplied in the configuration when
   * it is set up. A new DAO needs an entry here as well as a getter.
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

  /**
   * No auto-migration spec classes are required, so the returned set is empty.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Returns no automatic migrations, and the spec map passed in is not read.
   */
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Arrays.asList over an empty array gives a fixed-size empty list; adding to it throws
    // UnsupportedOperationException.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  /**
   * Returns the single TimelineDao_Impl for this database, creating it on first use with
   * double-checked locking.
   */
  @Override
  public TimelineDao timelineDao() {
    // Fast path without the lock: once the volatile field is set, every later call returns here.
    if (_timelineDao != null) {
      return _timelineDao;
    } else {
      // All twelve getters lock the database object itself. First-time creation of different DAOs
      // therefore happens one at a time, and any other code synchronizing on this instance waits
      // while a DAO is built.
      synchronized(this) {
        // Checked again under the lock because another thread may have created the DAO between the
        // first check and taking the lock. Without this second check, two instances could be built
        // and different callers could hold different ones.
        if(_timelineDao == null) {
          _timelineDao = new TimelineDao_Impl(this);
        }
        return _timelineDao;
      }
    }
  }

  /**
   * Same pattern as timelineDao, yielding one UploadDao_Impl built with this database.
   */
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

  /**
   * One BucketDao_Impl per database, created on the first call.
   */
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

  /**
   * One AlbumsDao_Impl per database, created on the first call.
   */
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

  /**
   * One AlbumContentDao_Impl per database, created on the first call.
   */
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

  /**
   * One CleanerExtDao_Impl per database, created on the first call.
   */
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

  /**
   * One FamilyDao_Impl per database, created on the first call.
   */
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

  /**
   * One SearchResultDao_Impl per database, created on the first call.
   */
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

  /**
   * One SharedLinkDao_Impl per database, created on the first call.
   */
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

  /**
   * One CollaboratorDao_Impl per database, created on the first call.
   */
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
   * Returns _mgrDao3435, a MgrDao_34_35_Impl built once; the field's name differs from this
   * method's name.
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

  /**
   * One TestDao_Impl per database, created on the first call like the others, and also listed in
   * getRequiredTypeConverters.
   */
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
