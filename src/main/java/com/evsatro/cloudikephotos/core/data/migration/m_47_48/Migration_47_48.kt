/*
 * Adds a worker_id text column to upload for schema 48 and leaves all other tables and rows as
 * they are.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_47_48

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.cloudikelog.Logger

private const val TAG = "PhMgr_47_48"

val MIGRATION_47_48: Migration = object : Migration(47, 48) {
        private fun migrateInternal(db: SupportSQLiteDatabase) {
            // SQLite needs a default when adding a NOT NULL column, so every existing upload row
            // gets the empty default value.
            db.execSQL("ALTER TABLE `upload` ADD COLUMN `worker_id` TEXT NOT NULL DEFAULT ''")
        }

        override fun migrate(db: SupportSQLiteDatabase) {
            Logger.main().i(TAG, "Beginning migration")
            val startTime = System.currentTimeMillis()

            migrateInternal(db)

            val endTime = System.currentTimeMillis()
            Logger.main().i(TAG, "Migration finished. Took ${endTime - startTime}")
        }
    }
