/*
 * Room migration from schema 39 to 40 that only adds two indexes and changes no rows. The first
 * covers photo_master.created_orig_at and the second covers upload.next_retry_at. IF NOT EXISTS
 * turns each statement into a no-op when an index of that name is already present.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_39_40

import com.evsatro.cloudikelog.Logger
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

private const val TAG = "PhMgr_39_40"

val MIGRATION_39_40: Migration = object : Migration(39, 40) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.main().i(TAG, "Beginning migration")
        val startMs = System.currentTimeMillis()
        migrateInternal(db)
        val durationMs = System.currentTimeMillis() - startMs
        Logger.main().i(TAG, "Migration finished. Took $durationMs")
    }
}

private fun migrateInternal(db: SupportSQLiteDatabase) {
    db.execSQL(
        "CREATE INDEX IF NOT EXISTS `index_photo_master_created_orig_at` ON `photo_master` (`created_orig_at`)"
    )
    // This index is on the upload table, unlike the first one, which is on photo_master.
    db.execSQL(
        "CREATE INDEX IF NOT EXISTS `index_upload_next_retry_at` ON `upload` (`next_retry_at`)"
    )
}
