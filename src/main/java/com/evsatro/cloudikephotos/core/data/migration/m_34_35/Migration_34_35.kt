/*
 * Moves the database from schema 34 to 35. The bucket table is rebuilt with renamed columns and
 * its rows copied, the deleted rows of the old photo table are saved aside, and the old photo,
 * address, album and family tables are dropped. New photo_master, photo_attr, local_file, album,
 * photo_to_album, upload, family and family_member tables are then created empty, so no other
 * photo data carries over. The order matters, because the save step reads the photo table that is
 * dropped right after it.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_34_35

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.cloudikelog.Logger

private const val TAG = "PhMgr_34_35"

/**
 * Room runs this object when it opens a version 34 database for a newer version, inside a
 * transaction, so any statement that throws rolls back every step.
 */
val MIGRATION_34_35 = object : Migration(34, 35) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.main().i(TAG, "Beginning migration")
        // Wall-clock start time, so the closing log line reports the elapsed milliseconds.
        val startMoment = System.currentTimeMillis()
        migrateInternal(db)
        Logger.main().i(TAG, "Migration finished. Took ${System.currentTimeMillis() - startMoment}")
    }

    private fun migrateInternal(db: SupportSQLiteDatabase) {
        // Copy-and-rename rebuild: the new table holds the same rows, but id becomes bucket_id and
        // enabled becomes is_enabled, with bucket_id as the primary key.
        db.execSQL("""CREATE TABLE IF NOT EXISTS `bucket_new` (`bucket_id` TEXT NOT NULL, `path` TEXT NOT NULL, `name` TEXT NOT NULL, `is_enabled` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`bucket_id`))""")
        // Columns are mapped by position, so the SELECT list must stay in the same order as the
        // INSERT list.
        db.execSQL(
            """INSERT INTO bucket_new
            (bucket_id, path, name, is_enabled, is_exist)
            SELECT id, path, name, enabled, is_exist FROM bucket
        """
        )
        // The old table must be dropped before the rename, otherwise the name bucket would still
        // be taken and the ALTER would fail.
        db.execSQL("DROP TABLE IF EXISTS bucket")
        db.execSQL("ALTER TABLE bucket_new RENAME TO bucket")

        // Must run before the photo table is dropped below, since it reads that table's deleted
        // rows.
        collectDeletedPhotos(db)

        // Tables are dropped rather than altered. CREATE IF NOT EXISTS below would otherwise keep
        // the old layout of album, photo_to_album, family and family_member; address is not
        // recreated at all.
        db.execSQL("DROP TABLE IF EXISTS `address`")
        db.execSQL("DROP TABLE IF EXISTS `album`")
        db.execSQL("DROP TABLE IF EXISTS `photo`")
        db.execSQL("DROP TABLE IF EXISTS `photo_to_album`")
        db.execSQL("DROP TABLE IF EXISTS `family`")
        db.execSQL("DROP TABLE IF EXISTS `family_member`")

        // Room's schema check on open compares these column names, types, NOT NULL flags and keys
        // against the version 35 entities, so any drift fails the open.
        db.execSQL("""CREATE TABLE IF NOT EXISTS `photo_master` (`photo_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_p` INTEGER NOT NULL, `backend_id` TEXT, `user_id` INTEGER, `created_at` INTEGER, `updated_at` INTEGER, `created_orig_at` INTEGER NOT NULL, `description` TEXT, `preview_url` TEXT, `small_url` TEXT, `middle_url` TEXT, `client_created_at` INTEGER, `client_modified_at` INTEGER, `backend_is_exist` INTEGER NOT NULL, `upload_status` TEXT NOT NULL, `is_header` INTEGER NOT NULL, `header_date` TEXT, `header_is_exist` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS `photo_attr` (`attr_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_id` INTEGER NOT NULL, `file_path` TEXT, `media_type` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `size` INTEGER NOT NULL, `checksum` TEXT NOT NULL, `is_bucket_enabled_a` INTEGER NOT NULL)""")
        db.execSQL("""CREATE INDEX IF NOT EXISTS `index_photo_attr_checksum` ON `photo_attr` (`checksum`)""")

        db.execSQL("""CREATE TABLE IF NOT EXISTS `local_file` (`file_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_f` INTEGER NOT NULL, `local_id` INTEGER NOT NULL, `path` TEXT NOT NULL, `bucket_id_f` TEXT NOT NULL, `taken_at` INTEGER NOT NULL, `added_at` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `is_bucket_enabled_f` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS `album` (`album_id` TEXT NOT NULL, `cover_id` TEXT, `album_created_at` INTEGER NOT NULL, `album_updated_at` INTEGER NOT NULL, `album_description` TEXT, `album_description_lower` TEXT, `album_type` TEXT NOT NULL, `photo_count` INTEGER NOT NULL, `first_photo_created_at` INTEGER NOT NULL, `last_photo_created_at` INTEGER NOT NULL, `shared_hash` TEXT, `shared_edit` INTEGER NOT NULL, `shared_link` TEXT, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`album_id`))""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS `photo_to_album` (`photo_id_r` TEXT NOT NULL, `album_id_r` TEXT NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`photo_id_r`, `album_id_r`))""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS `upload` (`upload_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `photo_id` INTEGER NOT NULL, `operation_id` TEXT, `proxy_upload_id` TEXT, `is_forced` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `next_retry_at` INTEGER NOT NULL, `progress` REAL NOT NULL)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS `family` (`family_id` TEXT NOT NULL, `family_name` TEXT NOT NULL, `family_owner_id` INTEGER NOT NULL, `family_is_opened` INTEGER NOT NULL, `shared_user_id` INTEGER NOT NULL, `family_created_at` INTEGER NOT NULL, `family_updated_at` INTEGER NOT NULL, `family_invite_hash` TEXT, `family_invite_expires_at` INTEGER, PRIMARY KEY(`family_id`))""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS `family_member` (`member_id` TEXT NOT NULL, `member_name` TEXT NOT NULL, `member_user_id` INTEGER NOT NULL, `member_family_id` TEXT NOT NULL, `member_role` TEXT NOT NULL, PRIMARY KEY(`member_id`))""")
    }
}

// Keeps the deleted photos of the old `photo` table before that table is dropped
private fun collectDeletedPhotos(db: SupportSQLiteDatabase) {
    // Same layout as the DeletedPhoto_Mgr_34_35 entity; local_path is the key, so each path is
    // stored at most once.
    db.execSQL("""CREATE TABLE IF NOT EXISTS `mgr_34_35_deleted_photo` (`local_path` TEXT NOT NULL, `file_name` TEXT NOT NULL, `file_size` INTEGER NOT NULL, `backend_id` TEXT NOT NULL, PRIMARY KEY(`local_path`))""")
    // Renames local_file_name and local_size to file_name and file_size, and copies only rows
    // whose common_is_deleted is nonzero.
    db.execSQL(
        """INSERT INTO mgr_34_35_deleted_photo
        (local_path, file_name, file_size, backend_id)
        SELECT local_path, local_file_name, local_size, backend_id FROM photo
        WHERE common_is_deleted != 0 AND local_path != ""
    """
    )
    // Built after the bulk insert, over the three columns the DAO lookup filters on.
    db.execSQL("""CREATE INDEX IF NOT EXISTS `index_mgr_34_35_deleted_photo_local_path_file_name_file_size` ON `mgr_34_35_deleted_photo` (`local_path`, `file_name`, `file_size`)""")
}
