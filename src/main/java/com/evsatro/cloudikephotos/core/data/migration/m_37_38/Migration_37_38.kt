/*
 * Room migration from schema 37 to 38 on photo_attr. It adds file_local_id, fills it from
 * local_file, and rewrites two lowercase media_type values to new upper-case names. The wrapper
 * object logs and times migrateInternal.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_37_38

import com.evsatro.cloudikelog.Logger
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

private const val TAG = "PhMgr_37_38"

val MIGRATION_37_38: Migration = object : Migration(37, 38) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Logger.main().i(TAG, "Beginning migration")
        val startMs = System.currentTimeMillis()
        migrateInternal(db)
        val durationMs = System.currentTimeMillis() - startMs
        Logger.main().i(TAG, "Migration finished. Took $durationMs")
    }
}

private fun migrateInternal(db: SupportSQLiteDatabase) {
    db.execSQL("""ALTER TABLE photo_attr ADD COLUMN file_local_id INTEGER DEFAULT NULL""")
    // The correlated subquery copies local_id from the local_file row whose file_autoid equals
    // this row's file_id. LIMIT 1 picks one value if several rows match. No match leaves NULL.
    // Rows with file_id 0 keep the NULL default.
    db.execSQL(
        """UPDATE photo_attr
            SET
                file_local_id = (SELECT local_id FROM local_file
                                 WHERE file_autoid = photo_attr.file_id
                                 LIMIT 1)
            WHERE file_id != 0
        """
    )
    // Matches are exact and case-sensitive: 'video' becomes 'VIDEO' and 'image' becomes 'PHOTO'.
    // Any other value, including 'Video', is left unchanged.
    db.execSQL(
        """UPDATE photo_attr
            SET media_type = 'VIDEO'
            WHERE media_type = 'video'
        """
    )
    db.execSQL(
        """UPDATE photo_attr
            SET media_type = 'PHOTO'
            WHERE media_type = 'image'
        """
    )
}
