/*
 * BucketDao declares the queries for buckets and their enabled state. It reads buckets directly or
 * as an RxJava Observable and toggles enabled flags for one bucket, several, or all. It also
 * copies the enabled flag onto files and attrs, and flags buckets as existing or not before
 * deleting the non-existing ones.
 */
package com.evsatro.cloudikephotos.core.data.dao

import com.evsatro.cloudikephotos.core.data.entity.BucketEntity
import io.reactivex.Observable

abstract class BucketDao {
    /**
     * The method name says existing rows are ignored, and unlike the other inserts it returns no
     * row ids.
     */
    abstract fun insertBucketsIgnoreExisting(list: List<BucketEntity>)

    abstract fun getBucketById(id: String): BucketEntity?

    abstract fun getAllBucketsAsync(): Observable<List<BucketEntity>>

    abstract fun getEnabledBucketIds(): List<String>

    abstract fun isBucketEnabled(id: String): Boolean

    abstract fun setBucketEnabledById(id: String, enabled: Boolean)

    abstract fun setMultiBucketsEnabledByIds(bucketsIds: List<String>, enabled: Boolean)

    abstract fun setAllBucketsEnabled(enabled: Boolean)

    /**
     * These setters change the enabled flag on related files and attrs rather than on the bucket
     * rows themselves.
     */
    abstract fun setBucketEnabledForAllFiles(enabled: Boolean)

    abstract fun setBucketEnabledForAllAttrs(enabled: Boolean)

    abstract fun updateBucketEnabledForAllAttrs()

    abstract fun setBucketEnabledForFilesByBucketId(bucketId: String, enabled: Boolean)

    abstract fun setMultiBucketsEnabledForFilesByBucketIds(bucketIds: List<String>, enabled: Boolean)

    /**
     * This call takes no arguments, so it flags every bucket at once, and markBucketsExistByIds
     * then flags the listed ids back as existing.
     */
    abstract fun markAllBucketsNonExist()

    abstract fun markBucketsExistByIds(bucketsIds: List<String>)

    abstract fun deleteNonExistingBuckets()

    abstract fun deleteAll()

    companion object {
        private const val TAG = "PhBucketDao"
    }
}
