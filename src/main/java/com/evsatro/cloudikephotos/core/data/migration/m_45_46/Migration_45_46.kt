/*
 * Drops the unique album_id index from collaborator for schema 46, so after this more than one
 * collaborator row may share an album_id. The table and its rows are left unchanged.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_45_46

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.cloudikelog.Logger

private const val TAG = "PhMgr_45_46"

val MIGRATION_45_46: Migration = object : Migration(45, 46) {
        private fun migrateInternal(db: SupportSQLiteDatabase) {
            // Without IF EXISTS, this statement throws when the index is absent, which aborts the
            // migration.
            db.execSQL(
                "DROP INDEX `index_collaborator_album_id`"
            )
        }

        override fun migrate(db: SupportSQLiteDatabase) {
            Logger.main().i(TAG, "Beginning migration")
            val startTime = System.currentTimeMillis()

            migrateInternal(db)

            val endTime = System.currentTimeMillis()
            Logger.main().i(TAG, "Migration finished. Took ${endTime - startTime}")
        }
    }
