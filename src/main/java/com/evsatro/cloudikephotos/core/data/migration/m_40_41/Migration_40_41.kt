/*
 * Room migration from schema 40 to 41 that creates three empty tables and two indexes. It reads
 * and changes no existing data. The wrapper object logs and times migrateInternal.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_40_41

import com.evsatro.cloudikelog.Logger
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

private const val TAG = "PhMgr_40_41"

val MIGRATION_40_41: Migration = object : Migration(40, 41) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.main().i(TAG, "Beginning migration")
        val startMs = System.currentTimeMillis()
        migrateInternal(db)
        val durationMs = System.currentTimeMillis() - startMs
        Logger.main().i(TAG, "Migration finished. Took $durationMs")
    }
}

private fun migrateInternal(db: SupportSQLiteDatabase) {
    // backend_id is the primary key, so each backend id can appear at most once. header_date is
    // the only nullable column. is_header and header_date are removed again in the 41 to 42
    // migration.
    db.execSQL("CREATE TABLE IF NOT EXISTS `photo_search_result` (`backend_id` TEXT NOT NULL, `created_orig_at` INTEGER NOT NULL, `is_cover` INTEGER NOT NULL, `is_header` INTEGER NOT NULL, `header_date` TEXT, PRIMARY KEY(`backend_id`))")
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_search_result_created_orig_at` ON `photo_search_result` (`created_orig_at`)")
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_search_result_header_date` ON `photo_search_result` (`header_date`)")
    // album_search_result holds nothing but album ids, and its primary key rules out duplicates.
    db.execSQL("CREATE TABLE IF NOT EXISTS `album_search_result` (`album_id` TEXT NOT NULL, PRIMARY KEY(`album_id`))")
    // Both filter columns are nullable. filter_autoid is assigned by SQLite on insert.
    db.execSQL("CREATE TABLE IF NOT EXISTS `photo_filter` (`filter_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `is_uploaded` INTEGER, `media_type` TEXT)")
}
