/*
 * Moves the Room database from schema version 42 to 43 by creating the collaborator and
 * shared_link tables, each keyed by a TEXT id and carrying an is_exist integer flag. Room calls
 * migrate, which logs a start message, runs migrateInternal and then logs the elapsed time. No
 * existing table or row is touched.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_42_43

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.cloudikelog.Logger

private const val TAG = "PhMgr_42_43"

val MIGRATION_42_43: Migration = object : Migration(42, 43) {
        // IF NOT EXISTS turns each statement into a no-op when the table is already present, so a
        // table that already exists keeps its old columns instead of this layout.
        private fun migrateInternal(db: SupportSQLiteDatabase) {
            // Collaborator

            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `collaborator` (`id` TEXT NOT NULL, `shared_link_id` " +
                        "TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, " +
                        "`phone_or_email` TEXT NOT NULL, `permission` TEXT NOT NULL, " +
                        "`first_opened_at` TEXT, `is_exist` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`))"
            )

            // SharedLink

            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `shared_link` (`id` TEXT NOT NULL, `album_id` TEXT NOT " +
                        "NULL, `access_type` TEXT NOT NULL, `created_at` TEXT NOT NULL, " +
                        "`updated_at` TEXT NOT NULL, `expires` TEXT NOT NULL, `permission` TEXT NOT" +
                        " NULL, `collaborators_count` INTEGER NOT NULL, `public_link` TEXT NOT " +
                        "NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`id`))"
            )
        }

        override fun migrate(db: SupportSQLiteDatabase) {
            Logger.main().i(TAG, "Beginning migration")
            val startTime = System.currentTimeMillis()

            migrateInternal(db)

            val endTime = System.currentTimeMillis()
            // The logged duration is in milliseconds of wall-clock time.
            Logger.main().i(TAG, "Migration finished. Took ${endTime - startTime}")
        }
    }
