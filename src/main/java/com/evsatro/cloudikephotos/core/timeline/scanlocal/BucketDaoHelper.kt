/*
 * Keeps the enabled flag of buckets in step across the bucket rows, the file rows of those buckets
 * and the attribute rows. It also syncs the bucket table with a fresh list from a local scan. Each
 * enable method writes bucket rows first, then file rows, then attribute rows. None of them opens
 * a transaction of its own; the scan wraps its sync call in one.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import com.evsatro.cloudikephotos.core.data.dao.BucketDao
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity

object BucketDaoHelper {
    fun setAllBucketsEnabled(
        enabled: Boolean,
        bucketDao: BucketDao,
        @Suppress("UNUSED_PARAMETER")
        timelineDao: TimelineDao,
    ) {
        bucketDao.setAllBucketsEnabled(
            enabled = enabled
        )
        bucketDao.setBucketEnabledForAllFiles(
            enabled = enabled
        )
        bucketDao.setBucketEnabledForAllAttrs(
            enabled = enabled
        )
    }

    fun setBucketEnabled(
        bucketId: String,
        enabled: Boolean,
        bucketDao: BucketDao,
        @Suppress("UNUSED_PARAMETER")
        timelineDao: TimelineDao,
    ) {
        bucketDao.setBucketEnabledById(
            id = bucketId,
            enabled = enabled
        )
        bucketDao.setBucketEnabledForFilesByBucketId(
            bucketId = bucketId,
            enabled = enabled
        )
        // Attribute rows are recomputed as a whole rather than by id, after the bucket and file
        // rows already hold the new value.
        bucketDao.updateBucketEnabledForAllAttrs()
    }

    fun setMultiBucketsEnabled(
        bucketIdList: List<String>,
        enabled: Boolean,
        bucketDao: BucketDao,
        @Suppress("UNUSED_PARAMETER")
        timelineDao: TimelineDao,
    ) {
        bucketDao.setMultiBucketsEnabledByIds(
            bucketsIds = bucketIdList,
            enabled = enabled
        )
        bucketDao.setMultiBucketsEnabledForFilesByBucketIds(
            bucketIds = bucketIdList,
            enabled = enabled
        )
        bucketDao.updateBucketEnabledForAllAttrs()
    }

    fun updateBucketsFromLocal(buckets: List<BucketEntity>, bucketDao: BucketDao) {
        // Every row is first flagged missing; later steps clear the flag only for ids in the scan,
        // so an empty list ends with every bucket deleted.
        bucketDao.markAllBucketsNonExist()
        bucketDao.insertBucketsIgnoreExisting(buckets)
        // Runs after the insert so that freshly inserted rows are flagged as existing too.
        bucketDao.markBucketsExistByIds(buckets.map { it.bucketId })
        // Removes buckets that the scan no longer reported.
        bucketDao.deleteNonExistingBuckets()
    }
}
