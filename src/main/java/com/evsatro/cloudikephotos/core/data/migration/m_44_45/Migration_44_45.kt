/*
 * Raises the schema from 44 to 45 with no database changes. migrateInternal is empty, so migrate
 * only writes the start and finish log lines, and Room records version 45 once it returns.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_44_45

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.cloudikelog.Logger

private const val TAG = "PhMgr_44_45"

val MIGRATION_44_45: Migration = object : Migration(44, 45) {
        private fun migrateInternal(db: SupportSQLiteDatabase) {
        }

        override fun migrate(db: SupportSQLiteDatabase) {
            Logger.main().i(TAG, "Beginning migration")
            val startTime = System.currentTimeMillis()

            migrateInternal(db)

            val endTime = System.currentTimeMillis()
            Logger.main().i(TAG, "Migration finished. Took ${endTime - startTime}")
        }
    }
