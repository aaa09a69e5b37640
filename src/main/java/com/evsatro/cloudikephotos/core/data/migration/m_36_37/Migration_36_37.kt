/*
 * Room migration from schema 36 to 37 that adds two columns to photo_master and backfills one of
 * them. The exported Migration object logs, times and delegates to migrateInternal, which runs the
 * three statements in order.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_36_37

import com.evsatro.cloudikelog.Logger
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

private const val TAG = "PhMgr_36_37"

val MIGRATION_36_37: Migration = object : Migration(36, 37) {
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
        "ALTER TABLE photo_master ADD COLUMN backend_trash_is_exist INTEGER NOT NULL DEFAULT 0"
    )
    db.execSQL(
        "ALTER TABLE photo_master ADD COLUMN deleted_at INTEGER"
    )
    // Both new columns exist for old rows now: backend_trash_is_exist is 0 from its default and
    // deleted_at is NULL. This update sets deleted_at to 0 only where backend_id is present, so
    // rows without one keep NULL.
    db.execSQL(
        """UPDATE photo_master
            SET deleted_at = 0
            WHERE backend_id IS NOT NULL
        """
    )
}
