/*
 * Rebuilds album for schema 47 without a cover_id column and moves cover information into a new
 * status column on photo_to_album. migrateInternal creates album_new, copies every album row into
 * it, and marks each photo_to_album row as cover or content by reading cover_id from the old
 * album. It then drops the old table and renames album_new to album. The status updates read the
 * old album, so they must run before the drop. The status strings come from
 * PhotoToAlbumEntity.Status.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_46_47

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity

private const val TAG = "PhMgr_46_47"

val MIGRATION_46_47: Migration = object : Migration(46, 47) {
        private fun migrateInternal(db: SupportSQLiteDatabase) {
            // album_new adds smart_algorithm, which the INSERT below leaves out, so it is NULL on
            // every copied row. The two column lists in the INSERT pair up by position. The INSERT
            // fails if the old album lacks any listed column, and the copied columns include those
            // added in 43→44.
            db.execSQL(
                /**
                 * 1. Create new Album table
                 */
                "CREATE TABLE IF NOT EXISTS `album_new` (\n" +
                        "`album_id` TEXT NOT NULL,\n" +
                        "`album_created_at` INTEGER NOT NULL, \n" +
                        "`album_updated_at` INTEGER NOT NULL, \n" +
                        "`album_description` TEXT, \n" +
                        "`album_type` TEXT NOT NULL, \n" +
                        "`smart_algorithm` TEXT, \n" +
                        "`photo_count` INTEGER NOT NULL, \n" +
                        "`first_photo_created_at` INTEGER NOT NULL, \n" +
                        "`last_photo_created_at` INTEGER NOT NULL, \n" +
                        "`shared_hash` TEXT,\n" +
                        "`shared_edit` INTEGER NOT NULL,\n" +
                        "`shared_link` TEXT, \n" +
                        "`self_link` TEXT,\n" +
                        "`share_link` TEXT, \n" +
                        "`set_share_link` TEXT,\n" +
                        "`items_link` TEXT, \n" +
                        "`operations_link` TEXT, \n" +
                        "`is_exist` INTEGER NOT NULL, \n" +
                        "`is_my_own` INTEGER NOT NULL, \n" +
                        "PRIMARY KEY(`album_id`))"
            )

            /**
             * 2. Add data from old table
             */
            db.execSQL(
                "INSERT INTO `album_new` (\n" +
                        "    `album_id`,\n" +
                        "    `album_created_at`,\n" +
                        "    `album_updated_at`,\n" +
                        "    `album_description`,\n" +
                        "    `album_type`,\n" +
                        "    `photo_count`,\n" +
                        "    `first_photo_created_at`,\n" +
                        "    `last_photo_created_at`,\n" +
                        "    `shared_hash`,\n" +
                        "    `shared_edit`,\n" +
                        "    `shared_link`,\n" +
                        "    `self_link`,\n" +
                        "    `share_link`,\n" +
                        "    `set_share_link`,\n" +
                        "    `items_link`,\n" +
                        "    `operations_link`,\n" +
                        "    `is_exist`,\n" +
                        "    `is_my_own`\n" +
                        ") SELECT \n" +
                        "    `album_id`,\n" +
                        "    `album_created_at`,\n" +
                        "    `album_updated_at`,\n" +
                        "    `album_description`,\n" +
                        "    `album_type`,\n" +
                        "    `photo_count`,\n" +
                        "    `first_photo_created_at`,\n" +
                        "    `last_photo_created_at`,\n" +
                        "    `shared_hash`,\n" +
                        "    `shared_edit`,\n" +
                        "    `shared_link`,\n" +
                        "    `self_link`,\n" +
                        "    `share_link`,\n" +
                        "    `set_share_link`,\n" +
                        "    `items_link`,\n" +
                        "    `operations_link`,\n" +
                        "    `is_exist`,\n" +
                        "    `is_my_own`\n" +
                        "FROM `album`"
            )

            /**
             * 3. Update PhotoToAlbum table
             */
            val cover = PhotoToAlbumEntity.Status.COVER.value
            // Status is worked out per photo, not per album, because the IN subquery is not tied
            // to the row's album. A photo whose id is the cover_id of any album gets cover in each
            // of its photo_to_album rows. Example: p1 is the cover of album A and is also in album
            // B, while p2 is in A only; p1's rows in A and B both get cover, and p2's row gets
            // content. If any cover_id is NULL, NOT IN matches no rows, and those rows keep the
            // content default set by ADD COLUMN.
            val content = PhotoToAlbumEntity.Status.CONTENT.value

            // 3.1. Add column status with default value content
            db.execSQL("ALTER TABLE `photo_to_album` ADD COLUMN `status` TEXT NOT NULL DEFAULT \"${content}\" ")

            // 3.2. Update status with cover, if cover field has photo id
            db.execSQL(
                """
                UPDATE `photo_to_album` SET `status` = "$cover" 
                            WHERE `photo_id_r` IN (SELECT `cover_id` FROM `album`)
                        """.trimIndent()
            )

            // 3.3. Update status with content, if cover field don't have photo id
            db.execSQL(
                """
                UPDATE `photo_to_album` SET `status` = "$content" 
                            WHERE `photo_id_r` NOT IN (SELECT `cover_id` FROM `album`)
                        """.trimIndent()
            )

            /**
             * 4. Remove old table
             */
            db.execSQL("DROP TABLE `album`")

            /**
             * 5. Rename new table to fix table name
             */
            db.execSQL("ALTER TABLE `album_new` RENAME TO `album`")
        }

        override fun migrate(db: SupportSQLiteDatabase) {
            Logger.main().i(TAG, "Beginning migration")
            val startTime = System.currentTimeMillis()

            migrateInternal(db)

            val endTime = System.currentTimeMillis()
            // Logs the elapsed milliseconds. If any statement above throws, this line is not
            // reached.
            Logger.main().i(TAG, "Migration finished. Took ${endTime - startTime}")
        }
    }
