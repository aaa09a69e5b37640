/*
 * Room migration from schema 38 to 39 that rebuilds local_file. It creates local_file_new, copies
 * the nine listed columns, drops the old table, renames the new one and recreates three indexes.
 * Any column of the old local_file outside that list is not copied and is lost with the drop. The
 * wrapper object logs and times migrateInternal.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_38_39

import com.evsatro.cloudikelog.Logger
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

private const val TAG = "PhMgr_38_39"

val MIGRATION_38_39: Migration = object : Migration(38, 39) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.main().i(TAG, "Beginning migration")
        val startMs = System.currentTimeMillis()
        migrateInternal(db)
        val durationMs = System.currentTimeMillis() - startMs
        Logger.main().i(TAG, "Migration finished. Took $durationMs")
    }
}

private fun migrateInternal(db: SupportSQLiteDatabase) {
    // SQLite's ALTER TABLE cannot drop or redefine a column in place, so the table is rebuilt
    // under a temporary name.
    db.execSQL("CREATE TABLE IF NOT EXISTS `local_file_new` (`file_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_f` INTEGER NOT NULL, `local_id` INTEGER NOT NULL, `path` TEXT NOT NULL, `bucket_id_f` TEXT NOT NULL, `taken_at` INTEGER NOT NULL, `added_at` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `is_bucket_enabled_f` INTEGER NOT NULL)")
    // file_autoid is copied explicitly rather than regenerated. This keeps existing ids, so
    // photo_attr.file_id values matched against it in the 37 to 38 step still point at the same
    // rows. A NULL in any column declared NOT NULL here makes the insert fail.
    db.execSQL(
        """INSERT INTO `local_file_new`
            (`file_autoid`, `attr_id_f`, `local_id`, `path`, `bucket_id_f`, `taken_at`, `added_at`, `modified_at`, `is_bucket_enabled_f`)
            SELECT `file_autoid`, `attr_id_f`, `local_id`, `path`, `bucket_id_f`, `taken_at`, `added_at`, `modified_at`, `is_bucket_enabled_f` FROM `local_file`
        """
    )
    // The drop must come before the rename, because the target name is still taken until then.
    db.execSQL("DROP TABLE IF EXISTS `local_file`")
    db.execSQL("ALTER TABLE `local_file_new` RENAME TO `local_file`")
    // Indexes belong to the dropped table and disappear with it, so they are created again on the
    // renamed table.
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_attr_id_f` ON `local_file` (`attr_id_f`)")
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_local_id` ON `local_file` (`local_id`)")
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_file_is_bucket_enabled_f` ON `local_file` (`is_bucket_enabled_f`)")
}
