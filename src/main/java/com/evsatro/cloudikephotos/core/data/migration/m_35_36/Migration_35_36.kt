/*
 * Moves the schema from 35 to 36 by adding indexes only: three on photo_master and three on
 * local_file, both tables created by the 34-to-35 migration. No table or row changes, and IF NOT
 * EXISTS lets each statement pass when the index already exists.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_35_36

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evsatro.cloudikelog.Logger

private const val TAG = "PhMgr_35_36"

val MIGRATION_35_36 = object : Migration(35, 36) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.main().i(TAG, "Beginning migration")
        val startMoment = System.currentTimeMillis()
        migrateInternal(db)
        Logger.main().i(TAG, "Migration finished. Took ${System.currentTimeMillis() - startMoment}")
    }

    private fun migrateInternal(db: SupportSQLiteDatabase) {
        // Names follow Room's index_<table>_<column> form, which Room's schema check compares
        // against.
        db.execSQL("""CREATE INDEX IF NOT EXISTS `index_photo_master_backend_id` ON `photo_master` (`backend_id`)""")
        db.execSQL("""CREATE INDEX IF NOT EXISTS `index_photo_master_attr_id_p` ON `photo_master` (`attr_id_p`)""")
        db.execSQL("""CREATE INDEX IF NOT EXISTS `index_photo_master_header_date` ON `photo_master` (`header_date`)""")

        db.execSQL("""CREATE INDEX IF NOT EXISTS `index_local_file_attr_id_f` ON `local_file` (`attr_id_f`)""")
        db.execSQL("""CREATE INDEX IF NOT EXISTS `index_local_file_path` ON `local_file` (`path`)""")
        db.execSQL("""CREATE INDEX IF NOT EXISTS `index_local_file_is_bucket_enabled_f` ON `local_file` (`is_bucket_enabled_f`)""")
    }
}
