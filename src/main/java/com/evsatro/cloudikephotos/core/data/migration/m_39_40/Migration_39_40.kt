package com.evsatro.cloudikephotos.core.data.migration.m_39_40

import com.evsatro.cloudikelog.Logger
import l1.b_2

private const val TAG = "PhMgr_39_40"

val MIGRATION_39_40: b_2 = object : b_2(39, 40) {
    override fun migrate(db: q1.b_2) {
        Logger.main().i(TAG, "Beginning migration")
        val startMs = System.currentTimeMillis()
        migrateInternal(db)
        val durationMs = System.currentTimeMillis() - startMs
        Logger.main().i(TAG, "Migration finished. Took $durationMs")
    }
}

private fun migrateInternal(db: q1.b_2) {
    // IF NOT EXISTS makes both statements no-ops when the index is already present.
    db.l(
        "CREATE INDEX IF NOT EXISTS `index_photo_master_created_orig_at` ON `photo_master` (`created_orig_at`)"
    )
    db.l(
        "CREATE INDEX IF NOT EXISTS `index_upload_next_retry_at` ON `upload` (`next_retry_at`)"
    )
}
