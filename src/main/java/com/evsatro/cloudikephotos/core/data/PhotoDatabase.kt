/*
 * PhotoDatabase is the Room database for the photos feature, with one abstract accessor per DAO
 * for the subclass to supply. It also offers a throttled transaction runner that spaces
 * transactions apart in time. The runner keeps one shared timestamp of when the last throttled
 * transaction finished. Because the method is synchronized, concurrent callers run one at a time,
 * and each caller's pause is measured from the one before it.
 */
package com.evsatro.cloudikephotos.core.data

import androidx.room.RoomDatabase
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.data.dao.AlbumContentDao
import com.evsatro.cloudikephotos.core.data.dao.AlbumsDao
import com.evsatro.cloudikephotos.core.data.dao.BucketDao
import com.evsatro.cloudikephotos.core.data.dao.CollaboratorDao
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao
import com.evsatro.cloudikephotos.core.data.dao.SearchResultDao
import com.evsatro.cloudikephotos.core.data.dao.SharedLinkDao
import com.evsatro.cloudikephotos.core.data.dao.TestDao
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao
import com.evsatro.cloudikephotos.core.data.dao.UploadDao
import com.evsatro.cloudikephotos.core.data.migration.m_34_35.MgrDao_34_35
import com.evsatro.cloudikephotos.features.extension.cleaner.dao.CleanerExtDao
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicLong

abstract class PhotoDatabase : RoomDatabase() {
    companion object {
        /**
         * These are two separate database file names, and this class does not decide which one
         * gets opened.
         */
        const val PERSONAL_DB_NAME = "evsatro_personal_photos.db"
        const val FAMILY_DB_NAME = "evsatro_family_photos.db"

        const val SQL_TRANSACTION_ARGUMENT_LIMIT = 500

        private const val TRANSACTION_PERIOD = 700
        private const val TAG = "PhDb"
    }

    abstract fun testDao(): TestDao
    abstract fun timelineDao(): TimelineDao
    abstract fun albumsDao(): AlbumsDao
    abstract fun albumContentDao(): AlbumContentDao
    abstract fun bucketDao(): BucketDao
    abstract fun familyDao(): FamilyDao
    abstract fun collaboratorDao(): CollaboratorDao
    abstract fun searchResultDao(): SearchResultDao
    abstract fun uploadDao(): UploadDao
    abstract fun sharedLinkDao(): SharedLinkDao
    abstract fun cleanerExtDao(): CleanerExtDao // ext-dao
    abstract fun mgrDao_34_35(): MgrDao_34_35 // migration-dao

    /**
     * This starts at 0, so on the first call the elapsed time is huge and the computed pause is
     * negative, which means no sleep. Only runInThrottledTransaction reads or writes it.
     */
    private val lastTransactionFinishedAt = AtomicLong(0)
    /**
     * Runs [block] in a transaction, first sleeping so that at least TRANSACTION_PERIOD
     * millis pass after the previous throttled transaction finished.
     * */
    @Synchronized
    fun <T> runInThrottledTransaction(block: () -> T): T {
        // The pause is the time still missing from the 700 ms gap. If the last transaction ended
        // 200 ms ago, the pause is 700 - 200 = 500 ms. If it ended 900 ms ago, the result is -200
        // and the sleep is skipped.
        val pausePeriod =
            TRANSACTION_PERIOD - (System.currentTimeMillis() - lastTransactionFinishedAt.get())

        if (pausePeriod > 0) {
            Logger.main().v(TAG, "Throttling for $pausePeriod millis")
            Thread.sleep(pausePeriod)
        }

        // The timestamp is stamped only after runInTransaction returns. If block throws, the also
        // step is skipped and the previous timestamp stays. The sleep above happens while the
        // monitor is held, so waiting callers are delayed as well.
        return Callable<T> { block() }.let { runInTransaction(it) }
            .also { lastTransactionFinishedAt.set(System.currentTimeMillis()) }
    }
}
