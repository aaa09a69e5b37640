/*
 * Reshapes sharing data and wipes server-backed album and photo rows for schema 44. collaborator
 * and shared_link are each rebuilt by creating a new table, dropping the old one and renaming,
 * with no rows copied, so both end up empty. album and photo_master gain nullable link columns and
 * an ownership flag that defaults to 1. Album data, its search results and photo links are then
 * deleted, along with every photo_master row that has a backend_id. The DROP TABLE statements have
 * no IF EXISTS, so they need the tables that 42→43 creates.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_43_44

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.cloudikelog.Logger

private const val TAG = "PhMgr_43_44"

val MIGRATION_43_44: Migration = object : Migration(43, 44) {
        private fun migrateInternal(db: SupportSQLiteDatabase) {
            // Collaborator

            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `collaborator_new` (\n" +
                        "`id` TEXT NOT NULL, \n" +
                        "`album_id` TEXT NOT NULL, \n" +
                        "`created_at` TEXT NOT NULL, \n" +
                        "`updated_at` TEXT NOT NULL, \n" +
                        "`phone_or_email` TEXT NOT NULL, \n" +
                        "`permission` TEXT NOT NULL, \n" +
                        "`first_opened_at` TEXT, \n" +
                        "`self_link` TEXT, \n" +
                        "`is_exist` INTEGER NOT NULL, \n" +
                        "PRIMARY KEY(`id`))"
            )
            // Old collaborator rows are discarded here. The drop has to come before the rename
            // because the name collaborator stays taken until then.
            db.execSQL(
                "DROP TABLE `collaborator`"
            )
            db.execSQL(
                "ALTER TABLE `collaborator_new` RENAME TO `collaborator`"
            )
            // The index is unique on album_id, so there can be at most one collaborator row per
            // album. Creating it cannot hit duplicates because the table was just emptied.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_collaborator_album_id` ON " +
                        "`collaborator` (`album_id`)"
            )

            // SharedLink

            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `shared_link_new` (\n" +
                        "`album_id` TEXT NOT NULL, \n" +
                        "`access_type` TEXT, \n" +
                        "`created_at` TEXT NOT NULL, \n" +
                        "`updated_at` TEXT NOT NULL, \n" +
                        "`expires` TEXT NOT NULL, \n" +
                        "`permission` TEXT NOT NULL, \n" +
                        "`collaborators_count` INTEGER, \n" +
                        "`self_link` TEXT, \n" +
                        "`public_link` TEXT NOT NULL, \n" +
                        "`is_exist` INTEGER NOT NULL, \n" +
                        "`is_my_own` INTEGER NOT NULL, \n" +
                        "PRIMARY KEY(`album_id`))"
            )
            // As with collaborator, shared_link is replaced without copying rows. The new table is
            // keyed by album_id instead of id, so it holds at most one row per album.
            db.execSQL(
                "DROP TABLE `shared_link`"
            )
            db.execSQL(
                "ALTER TABLE `shared_link_new` RENAME TO `shared_link`"
            )
            // SQLite needs a non-null default when adding a NOT NULL column, so every existing
            // album row gets is_my_own = 1 here. The same applies to is_my_own_photo on
            // photo_master below.
            db.execSQL(
                "ALTER TABLE `album` ADD COLUMN `is_my_own` INTEGER DEFAULT 1 NOT NULL"
            )

            // ALBUM

            db.execSQL(
                "ALTER TABLE `album` ADD COLUMN `self_link` TEXT"
            )
            db.execSQL(
                "ALTER TABLE `album` ADD COLUMN `share_link` TEXT"
            )
            db.execSQL(
                "ALTER TABLE `album` ADD COLUMN `set_share_link` TEXT"
            )
            db.execSQL(
                "ALTER TABLE `album` ADD COLUMN `items_link` TEXT"
            )

            db.execSQL(
                "ALTER TABLE `album` ADD COLUMN `operations_link` TEXT"
            )
            db.execSQL(
                "ALTER TABLE `photo_master` ADD COLUMN `is_my_own_photo` INTEGER DEFAULT 1 NOT NULL"
            )
            db.execSQL(
                "ALTER TABLE `photo_master` ADD COLUMN `self_url` TEXT"
            )
            db.execSQL(
                "ALTER TABLE `photo_master` ADD COLUMN `content_url` TEXT"
            )

            // CLEAR

            db.execSQL(
                "DELETE FROM `album`"
            )
            db.execSQL(
                "DELETE FROM `album_search_result`"
            )
            db.execSQL(
                "DELETE FROM `photo_to_album`"
            )
            // This must run before the photo_master delete, because the subquery reads
            // photo_master to find the backend_id values to remove.
            db.execSQL(
                "DELETE FROM `photo_search_result` WHERE `backend_id` IN (SELECT `backend_id` " +
                        "FROM `photo_master` WHERE `backend_id` IS NOT NULL)"
            )

            // Rows with a NULL backend_id stay, along with their photo_search_result rows. For
            // example, a photo_master row whose backend_id is NULL survives, while one with any
            // value is removed.
            db.execSQL(
                "DELETE FROM `photo_master` WHERE `backend_id` IS NOT NULL"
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
