/*
 * Room migration from schema 41 to 42 that drops header rows and header columns. photo_master and
 * photo_search_result are each rebuilt by creating a new table, copying the rows with is_header =
 * 0, dropping the old table, renaming the new one and recreating indexes. The steps for
 * photo_master finish before photo_search_result is touched. The wrapper object logs and times
 * migrateInternal.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_41_42

import com.evsatro.cloudikelog.Logger
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

private const val TAG = "PhMgr_41_42"

val MIGRATION_41_42: Migration = object : Migration(41, 42) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.main().i(TAG, "Beginning migration")
        val startMs = System.currentTimeMillis()
        migrateInternal(db)
        val durationMs = System.currentTimeMillis() - startMs
        Logger.main().i(TAG, "Migration finished. Took $durationMs")
    }
}

private fun migrateInternal(db: SupportSQLiteDatabase) {
    // The new photo_master has the same 18 columns that are copied below and no is_header column.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS `photo_master_new` (`photo_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_p` INTEGER NOT NULL, `backend_id` TEXT, `user_id` INTEGER, `created_at` INTEGER, `updated_at` INTEGER, `deleted_at` INTEGER, `created_orig_at` INTEGER NOT NULL, `description` TEXT, `preview_url` TEXT, `small_url` TEXT, `middle_url` TEXT, `client_created_at` INTEGER, `client_modified_at` INTEGER, `backend_is_exist` INTEGER NOT NULL, `backend_trash_is_exist` INTEGER NOT NULL, `upload_status` TEXT NOT NULL, `is_deleted` INTEGER NOT NULL)"
    )
    // Only rows with is_header = 0 are copied. A row with 1 is dropped, and so is a row with NULL,
    // because NULL = 0 is not true. photo_autoid keeps its old values, so attr_id_p links and
    // other references by id stay aligned. A NULL in any column declared NOT NULL here makes the
    // insert fail.
    db.execSQL(
        """INSERT INTO `photo_master_new`
            (`photo_autoid`, `attr_id_p`, `backend_id`, `user_id`, `created_at`, `updated_at`, `deleted_at`, `created_orig_at`, `description`, `preview_url`, `small_url`, `middle_url`, `client_created_at`, `client_modified_at`, `backend_is_exist`, `backend_trash_is_exist`, `upload_status`, `is_deleted`)            
            SELECT `photo_autoid`, `attr_id_p`, `backend_id`, `user_id`, `created_at`, `updated_at`, `deleted_at`, `created_orig_at`, `description`, `preview_url`, `small_url`, `middle_url`, `client_created_at`, `client_modified_at`, `backend_is_exist`, `backend_trash_is_exist`, `upload_status`, `is_deleted`
                FROM photo_master WHERE `is_header` = 0
        """
    )
    // The drop must precede the rename, because the name is taken until then. The old indexes go
    // with the dropped table.
    db.execSQL("DROP TABLE IF EXISTS `photo_master`")
    db.execSQL("ALTER TABLE `photo_master_new` RENAME TO `photo_master`")
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_backend_id` ON `photo_master` (`backend_id`)")
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_attr_id_p` ON `photo_master` (`attr_id_p`)")
    // This index was added in the 39 to 40 migration. It is lost with the dropped table, so it has
    // to be recreated here.
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_master_created_orig_at` ON `photo_master` (`created_orig_at`)")
    // The new photo_search_result drops both is_header and header_date and keeps backend_id as its
    // primary key.
    db.execSQL("CREATE TABLE IF NOT EXISTS `photo_search_result_new` (`backend_id` TEXT NOT NULL, `created_orig_at` INTEGER NOT NULL, `is_cover` INTEGER NOT NULL, PRIMARY KEY(`backend_id`))")
    db.execSQL(
        """INSERT INTO `photo_search_result_new`
            (`backend_id`, `created_orig_at`, `is_cover`)
            SELECT `backend_id`, `created_orig_at`, `is_cover`
                FROM photo_search_result WHERE `is_header` = 0
        """
    )
    // Only the created_orig_at index is recreated. The header_date index from 40 to 41 disappeared
    // with the old table, and its column no longer exists.
    db.execSQL("DROP TABLE IF EXISTS `photo_search_result`")
    db.execSQL("ALTER TABLE `photo_search_result_new` RENAME TO `photo_search_result`")
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_search_result_created_orig_at` ON `photo_search_result` (`created_orig_at`)")
}
