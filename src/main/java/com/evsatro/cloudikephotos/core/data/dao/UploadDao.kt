/*
 * Room data-access layer for the upload queue. Each UPLOADER row points at a PHOTO_MASTER row
 * through photo_id and carries a status, progress, retry_count, next_retry_after_time_sec and an
 * is_forced flag. Statuses are plain strings, and bulk UPDATEs move rows between them, for example
 * from the error states back to 'PENDING'; those reset queries touch only non-forced rows. Work is
 * fetched either by status once the retry time has passed, or one row at a time through the
 * getCompositeItem queries, which walk photo ids upward. Counts come as plain ints or Observables,
 * and the photo, local-file and attr helpers repoint or remove rows that uploads refer to.
 */
package com.evsatro.cloudikephotos.core.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity
import com.evsatro.cloudikephotos.core.data.internaldto.UploaderMetaDto
import io.reactivex.Observable
import util.flattenLists
import util.mapInChunks

@Dao
abstract class UploadDao {

    /* BASE */

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertUpload(upload: UploadEntity): Long

    @Update
    abstract fun updateUpload(upload: UploadEntity)

    @Query("SELECT * FROM UPLOADER WHERE id = :id")
    abstract fun getUploadById(id: Long): UploadEntity?

    @Query("SELECT * FROM UPLOADER WHERE photo_id = :photoId")
    abstract fun getUploadByPhotoId(photoId: Long): UploadEntity?

    @Query("SELECT * FROM LOCAL_FILES WHERE id = :id")
    abstract fun getLocalFileById(id: Long): LocalFileEntity?

    @Query("SELECT * FROM PHOTO_MASTER WHERE id = :id")
    abstract fun getPhotoById(id: Long): PhotoMasterEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertPhotoAttr(attr: PhotoAttrEntity): Long

    @Update
    abstract fun updatePhotoAttr(attr: PhotoAttrEntity): Int

    /**
     * time is compared with strftime('%s','now') in getUploadsByStatuses, so it is in Unix
     * seconds. With time = now + 60, the row stays out of that query for about a minute. Because
     * the test is a strict <, the row returns only once now exceeds time.
     */
    @Query("UPDATE UPLOADER SET retry_count = :retryCount, next_retry_after_time_sec = :time WHERE id = :id")
    abstract fun updateRetryCount(id: Long, retryCount: Int, time: Long)

    @Query("UPDATE UPLOADER SET progress = :progress WHERE id = :id")
    abstract fun updateProgress(id: Long, progress: Float)

    /**
     * status is stored as given. The queries here look for names such as 'PENDING', 'ERROR',
     * 'INTERRUPTED' and 'CONNECTION_ERROR'.
     */
    @Query("UPDATE UPLOADER SET status = :status WHERE id = :id")
    abstract fun updateStatus(id: Long, status: String)

    @Update
    abstract fun updatePhoto(photo: PhotoMasterEntity): Int

    @Update
    abstract fun updateLocalFile(file: LocalFileEntity): Int

    /* UPLOADER */

    @Query("UPDATE UPLOADER SET status = 'PENDING' WHERE is_forced IS 0 AND status = :status")
    abstract fun markUploadsAsPendingByStatus(status: String)

    @Query("UPDATE UPLOADER SET status = 'PENDING' WHERE is_forced IS 0 AND status IN ("
            + "'INTERRUPTED', 'ERROR', 'CONNECTION_ERROR', 'ERROR_WAITING'"
            + ")")
    /**
     * Moves every non-forced row in one of the four listed states back to 'PENDING'. It keeps
     * retry_count and next_retry_after_time_sec, so a row with a future retry time is still held
     * back by getUploadsByStatuses. IS 0 does not match a NULL is_forced.
     */
    abstract fun markAllErroneousItemsAsPending()

    /**
     * Only 'ERROR' rows qualify here, and unlike the query above their retry_count drops to 0.
     */
    @Query("UPDATE UPLOADER SET status = 'PENDING', retry_count = 0 WHERE is_forced IS 0 AND status = 'ERROR'")
    abstract fun resetAllPermanentErroneousItemsToPending()

    @Query("DELETE FROM UPLOADER WHERE photo_id IN (:photoAutoIdList)")
    abstract fun deleteUploadByPhotoAutoId(photoAutoIdList: Long)

    @Delete
    abstract fun deletePhotoAttr(attr: PhotoAttrEntity)

    @Delete
    abstract fun deletePhotoMaster(photo: PhotoMasterEntity)

    @Delete
    abstract fun deleteLocalFile(file: LocalFileEntity)

    /**
     * Only rows whose next_retry_after_time_sec is already in the past qualify. A NULL time never
     * matches, because the comparison yields NULL.
     */
    @Query("SELECT * FROM UPLOADER WHERE status IN (:statuses) AND next_retry_after_time_sec < (strftime('%s', 'now'))")
    abstract fun getUploadsByStatuses(statuses: List<String>): List<UploadEntity>

    /**
     * There is no ORDER BY, so when several files share the attr, SQLite decides which one comes
     * back.
     */
    @Query("SELECT * FROM LOCAL_FILES WHERE photo_attr_id = :attrId LIMIT 1")
    abstract fun getLocalFileOfAttrPreferableEnabledBucket(attrId: Long): LocalFileEntity?

    @Query("SELECT * FROM PHOTO_MASTER WHERE photo_attr_id IS (:attrId) LIMIT 1")
    abstract fun getPhotoByAttrId(attrId: Long): PhotoMasterEntity?

    @Query("SELECT * FROM PHOTO_ATTR WHERE id IS :attrId")
    abstract fun getPhotoAttrById(attrId: Long): PhotoAttrEntity?

    @Query("SELECT COUNT(*) FROM PHOTO_MASTER WHERE photo_attr_id IS (:attrId)")
    abstract fun getPhotoCountByAttrId(attrId: Long): Int

    /**
     * IS (:attrId) compares like = because the Long argument cannot be null.
     */
    @Query("SELECT COUNT(*) FROM LOCAL_FILES WHERE photo_attr_id IS (:attrId)")
    abstract fun getLocalFileCountByAttrId(attrId: Long): Int

    /**
     * Detaches every photo from the attr by setting photo_attr_id to NULL; local files keep their
     * link.
     */
    @Query("UPDATE PHOTO_MASTER SET photo_attr_id = NULL WHERE photo_attr_id IS (:attrId)")
    abstract fun reassignPhotoAttrToFile(attrId: Long)

    /**
     * Removes all local files of the attr and leaves photos untouched.
     */
    @Query("DELETE FROM LOCAL_FILES WHERE photo_attr_id IS (:id)")
    abstract fun deleteFilesByAttrId(id: Long)

    @Query("SELECT * FROM PHOTO_ATTR WHERE checksum = :checksum LIMIT 1")
    abstract fun getPhotoAttrByChecksum(checksum: String): PhotoAttrEntity?

    @Query("UPDATE PHOTO_MASTER SET photo_attr_id = :newId WHERE photo_attr_id = :oldId")
    abstract fun assignLocalFilesFromOldAttrToNew(oldId: Long, newId: Long)

    /**
     * The IGNORE insert returns -1 on a key clash, whereas TimelineDao.insertPhoto uses ABORT and
     * throws.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertPhoto(photo: PhotoMasterEntity): Long

    @Query("SELECT "
            + "PM.id as localID, "
            + "U.id as uploadTaskId, "
            + "U.status as uploadStatus, "
            + "U.error_code as uploadErrorCode, "
            + "U.retry_count as retryCount, "
            + "U.progress as progress "
            + "FROM UPLOADER AS U "
            + "INNER JOIN PHOTO_MASTER AS PM ON U.photo_id = PM.id "
            + "WHERE U.is_forced = 1 AND U.status = :status AND PM.id > :photoAutoId "
            + "ORDER BY PM.id LIMIT 1")
    /**
     * Keyset walk over forced uploads: each call returns the row with the smallest photo id above
     * photoAutoId, and the caller passes the last id back in. With matches on photos 3, 7 and 9,
     * starting from 0 yields 3, then 7, then 9, then null.
     */
    abstract fun getCompositeItemOfStatusForced(
        status: String, photoAutoId: Long
    ): UploaderMetaDto?

    @Query("SELECT "
            + "PM.id as localID, "
            + "U.id as uploadTaskId, "
            + "U.status as uploadStatus, "
            + "U.error_code as uploadErrorCode, "
            + "U.retry_count as retryCount, "
            + "U.progress as progress "
            + "FROM UPLOADER AS U "
            + "INNER JOIN PHOTO_MASTER AS PM ON U.photo_id = PM.id "
            + "WHERE U.is_forced = 1 AND PM.id > :photoAutoId "
            + "ORDER BY PM.id LIMIT 1")
    /**
     * Same walk without the status test, so every forced upload comes back in photo id order.
     */
    abstract fun getCompositeItemOfStatusForced(
        photoAutoId: Long
    ): UploaderMetaDto?

    @Query("SELECT "
            + "PM.id as localID, "
            + "U.id as uploadTaskId, "
            + "U.status as uploadStatus, "
            + "U.error_code as uploadErrorCode, "
            + "U.retry_count as retryCount, "
            + "U.progress as progress "
            + "FROM UPLOADER AS U "
            + "INNER JOIN PHOTO_MASTER AS PM ON U.photo_id = PM.id "
            + "WHERE U.status = :status AND PM.deletion_status IN (:statuses) AND PM.id > :photoAutoId "
            + "ORDER BY PM.id LIMIT 1")
    /**
     * Forced and non-forced uploads both match, and statuses filters the photo's deletion_status.
     * For example, ['NONE'] keeps only uploads whose photo is not marked for deletion.
     */
    abstract fun getCompositeItemOfStatus(
        status: String, statuses: List<String>, photoAutoId: Long
    ): UploaderMetaDto?


    @Query("SELECT * FROM PHOTO_MASTER WHERE backend_id IS :backendId")
    abstract fun getPhotoByBackendId(backendId: String): PhotoMasterEntity?


    // COUNT QUERIES

    @Query("SELECT COUNT(*) FROM PHOTO_MASTER WHERE is_uploaded")
    abstract fun getTotalPhotosCount(): Int

    @Query("SELECT COUNT(*) FROM UPLOADER WHERE status IN (:statuses)")
    abstract fun getProcessingPhotosCount(statuses: List<String>): Int

    /**
     * forced is bound as 1 or 0 and compared with is_forced.
     */
    @Query("SELECT COUNT(*) FROM UPLOADER WHERE (status IN (:statuses)) AND is_forced == :forced")
    abstract fun getUploadCountByStatuses(forced: Boolean, statuses: List<String>): Int

    @Query("SELECT COUNT(*) FROM UPLOADER WHERE is_forced = 1")
    abstract fun getForcedUploadCount(): Int

    @Query("SELECT COUNT(*) FROM UPLOADER WHERE status IN (:statuses)")
    abstract fun getMediaCount(statuses: List<String>): Int

    /**
     * Room re-runs the count and emits again each time PHOTO_MASTER changes. The two Observables
     * below do the same for UPLOADER.
     */
    @Query("SELECT count(*) FROM PHOTO_MASTER WHERE is_uploaded")
    abstract fun getTotalPhotosCountAsync(): Observable<Int>

    @Query("SELECT count(*) FROM UPLOADER WHERE status IN (:statuses)")
    abstract fun createMediaCountObservable(statuses: List<String>): Observable<Int>

    @Query("SELECT count(*) FROM UPLOADER WHERE is_forced = 1")
    abstract fun createForcedUploadCountObservable(): Observable<Int>

    /**
     * Reads upload_status on PHOTO_MASTER, not UPLOADER.status.
     */
    @Query("SELECT * FROM PHOTO_MASTER WHERE upload_status = 'UPLOADING'")
    abstract fun getAllProcessingPhotos(): List<PhotoMasterEntity>

    /**
     * Makes the uploads eligible at once: next_retry_after_time_sec = 0 passes the time test in
     * getUploadsByStatuses, and retry_count restarts at 0.
     */
    @Query("UPDATE UPLOADER SET is_forced = 1, retry_count = 0, status = 'PENDING', next_retry_after_time_sec = 0 WHERE photo_id IN (:photoAutoIds)")
    abstract fun markUploadsAsForceByPhotoIds(photoAutoIds: List<Long>)

    @Query("UPDATE UPLOADER SET is_forced = 0 WHERE photo_id IN (:photoAutoIds)")
    abstract fun _markUploadsNonForcedByPhotoIds(photoAutoIds: List<Long>)

    /**
     * Clears is_forced chunk by chunk, one UPDATE per chunk, so the forced walk above stops
     * returning these photos.
     */
    open fun markUploadsAsNonForcedByPhotoIds(photoAutoIdList: List<Long>) {
        photoAutoIdList.mapInChunks { chunk ->
            _markUploadsNonForcedByPhotoIds(chunk)
        }
    }

    /**
     * Same body as markUploadsAsNonForcedByPhotoIds.
     */
    open fun markUploadsNonForcedByPhotoIds(photoAutoIdList: List<Long>) {
        photoAutoIdList.mapInChunks { chunk ->
            _markUploadsNonForcedByPhotoIds(chunk)
        }
    }

    @Query("SELECT * FROM PHOTO_MASTER WHERE id IN (:photoAutoIds)")
    abstract fun _getPhotosByIdsForcedAsync(photoAutoIds: List<Long>): Observable<List<PhotoMasterEntity>>

    open fun getPhotosByIdsForcedAsync(photoAutoIdList: List<Long>): Observable<List<PhotoMasterEntity>> {
        // Combines the per-chunk results into one list; an element of an unexpected type counts as empty
        if (photoAutoIdList.isEmpty()) return Observable.just(emptyList())
        // combineLatest over an empty source list would complete without emitting, which is why
        // the early return above exists. Otherwise the first combined list appears only after
        // every chunk query has emitted, and any later emission from one chunk rebuilds the whole
        // list.
        return Observable.combineLatest(photoAutoIdList.mapInChunks { chunk ->
            _getPhotosByIdsForcedAsync(chunk)
        }) { array ->
            array.map {
                try {
                    // The combiner receives the latest value of each source as Array<Any>, so each
                    // element is cast back to a list before flattenLists joins them.
                    @Suppress("UNCHECKED_CAST")
                    it as List<PhotoMasterEntity>
                } catch (e: ClassCastException) {
                    emptyList()
                }
            }.flattenLists()
        }
    }

    /**
     * Sets every PHOTO_MASTER row still marked 'UPLOADING' to INTERRUPTED and saves it with one
     * update per row. UPLOADER rows keep their own status.
     */
    open fun resetAllUploadingItemsToInterrupted() {
        getAllProcessingPhotos().forEach { photo ->
            photo.uploadStatus = PhotoMasterEntity.UploadStatus.INTERRUPTED.name
            updatePhoto(photo)
            Logger.main().v(TAG, "Photo was reset from UPLOADING to INTERRUPTED: $photo")
        }
    }

    companion object {
        private const val TAG = "PhUploadDao"
    }
}
