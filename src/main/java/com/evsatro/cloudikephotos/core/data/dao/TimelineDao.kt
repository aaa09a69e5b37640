/*
 * Room data-access layer for the photo timeline and trash, reading and changing three linked
 * tables: PHOTO_MASTER (photos), LOCAL_FILES (device files) and PHOTO_ATTR (looked up by
 * checksum), tied together by photo_attr_id and photo_id. Timeline reads take uploaded rows with
 * deleted = 0, and trash reads take rows whose deleted value exceeds 1512049999; both are offered
 * as Observables, PagingSources or plain lists. Backend sync uses mark-and-sweep pairs: first
 * clear an existence flag on every candidate row, then set it again for the ids passed in. Bulk id
 * updates go through open wrappers that split the list with mapInChunks and call the abstract
 * query once per chunk.
 */
package com.evsatro.cloudikephotos.core.data.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoFilterEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.internaldto.LocalFileWithChecksumDto
import com.evsatro.cloudikephotos.core.data.internaldto.MonthSectionDto
import com.evsatro.cloudikephotos.core.data.internaldto.PhotoMasterWithChecksumDto
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto
import io.reactivex.Maybe
import io.reactivex.Observable
import util.mapInChunks
import util.sumAll

@Dao
abstract class TimelineDao {
    companion object {
        private const val TAG = "PhTimelineDao"
    }

    /* BASE */

    @Query("SELECT * FROM PHOTO_MASTER WHERE id = :id")
    abstract fun getPhotoByAutoId(id: Long): PhotoMasterEntity?

    @Query("SELECT * FROM PHOTO_MASTER WHERE backend_id = :id")
    abstract fun getPhotoByBackendId(id: String): PhotoMasterEntity?

    @Query("SELECT * FROM LOCAL_FILES WHERE local_id = :id")
    abstract fun getLocalFileByLocalId(id: Long): LocalFileEntity?

    @Query("SELECT * FROM PHOTO_ATTR WHERE id = :autoId")
    abstract fun getPhotoAttrByAutoId(autoId: Long): PhotoAttrEntity?

    /** Returns photo with derivatived checksum field, or null. */
    @Query(
        "SELECT *, LF.photo_attr_id AS checksum " +
                "FROM PHOTO_MASTER AS PM " +
                "LEFT JOIN LOCAL_FILES AS LF ON PM.photo_attr_id = LF.photo_attr_id " +
                "WHERE PM.backend_id = :backendId"
    )
    /**
     * The checksum column is filled from LOCAL_FILES.photo_attr_id, not from PHOTO_ATTR.checksum,
     * so it holds an attr id. With no matching local file the LEFT JOIN leaves it null. With two
     * local files sharing the attr the join yields two rows, and Room keeps the first.
     */
    abstract fun getPhotoWithChecksumByBackendId(backendId: String): PhotoMasterWithChecksumDto?

    /** Returns local file with derivatived checksum field, or null. */
    @Query(
        "SELECT *, photo_attr_id AS checksum " +
                "FROM LOCAL_FILES " +
                "WHERE local_id = :localId"
    )
    /**
     * Same derived column without a join: checksum equals the file's own photo_attr_id, and is
     * null while the file has no attr.
     */
    abstract fun getLocalFileWithChecksumByLocalId(localId: Long): LocalFileWithChecksumDto?

    @Query("SELECT * FROM PHOTO_ATTR WHERE checksum = :checksum")
    abstract fun getPhotoAttrByChecksum(checksum: String): PhotoAttrEntity?

    @Query("DELETE FROM PHOTO_ATTR")
    abstract fun deleteAllAttrs()

    @Query("DELETE FROM PHOTO_MASTER")
    abstract fun deleteAllPhotos()

    @Query("DELETE FROM LOCAL_FILES")
    abstract fun deleteAllFiles()

    @Query("DELETE FROM UPLOADER")
    abstract fun deleteAllUploads()

    /**
     * ABORT makes a duplicate key throw SQLiteConstraintException rather than return a value; on
     * success the new row id comes back.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract fun insertPhoto(photo: PhotoMasterEntity): Long

    /**
     * IGNORE returns -1 when the row clashes with an existing key or unique constraint, and leaves
     * the existing row untouched.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertPhotoAttr(attr: PhotoAttrEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertLocalFile(file: LocalFileEntity): Long

    @Update
    abstract fun updatePhotoAttr(attr: PhotoAttrEntity): Int

    @Update
    abstract fun updateLocalFile(file: LocalFileEntity): Int

    @Update
    abstract fun updatePhoto(photo: PhotoMasterEntity): Int

    @Delete
    abstract fun deletePhoto(photo: PhotoMasterEntity)



    @Query("SELECT COUNT(*) FROM PHOTO_MASTER WHERE photo_attr_id = :attrId")
    abstract fun getPhotoCountByAttrId(attrId: Long): Int

    // Assigns photo attributes to local files without attr
    @Query("UPDATE LOCAL_FILES SET photo_attr_id = (SELECT PM.photo_attr_id FROM PHOTO_MASTER AS PM WHERE PM.id = LOCAL_FILES.photo_id) WHERE photo_attr_id IS NULL")
    abstract fun reassignPhotoAttrs()

    /**
     * Picks the newest local file for the attr by date_added, and Room maps its columns into
     * PhotoMasterEntity by name.
     */
    @Query("SELECT * FROM LOCAL_FILES WHERE photo_attr_id = :attrId ORDER BY date_added DESC LIMIT 1")
    abstract fun getAnyPhotoByAttrId(attrId: Long): PhotoMasterEntity?

    @Query("SELECT * FROM LOCAL_FILES WHERE photo_attr_id = :attrId AND photo_id IS NULL ORDER BY date_added DESC LIMIT 1")
    abstract fun getLocalOnlyPhotoByAttrId(attrId: Long): PhotoMasterEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM LOCAL_FILES WHERE photo_attr_id = :attrId AND photo_id IS NULL ORDER BY date_added DESC LIMIT 1)")
    abstract fun isLocalOnlyPhotoByAttrId(attrId: Long): Boolean

    /**
     * Counts local files with the attr whether or not photo_id is set.
     */
    @Query("SELECT COUNT(*) FROM LOCAL_FILES WHERE photo_attr_id = :attrId")
    abstract fun getLocalFileCountByAttrId(attrId: Long): Int

    /**
     * Only rows whose deletion_status is exactly 'NONE' count, so photos set to 'PENDING' or
     * 'DELETED' by the methods below are left out.
     */
    @Query("SELECT COUNT(*) FROM PHOTO_MASTER WHERE photo_attr_id = :attrId AND deletion_status = 'NONE'")
    abstract fun getNonDeletedPhotoCountByAttrId(attrId: Long): Int

    @Query("SELECT local_id FROM LOCAL_FILES")
    abstract fun getAllLocalFileLocalIds(): List<Long>

    /**
     * Deletes local files that have no photo_id and whose attr id is listed in PHOTO_ATTR_TMP; if
     * that table is empty, nothing is deleted. A row is spared when its local_id matches an
     * attr-less file from localIds that no UPLOADER row points at. Returns the number of rows
     * deleted.
     */
    @Query("DELETE FROM LOCAL_FILES WHERE photo_id IS NULL AND photo_attr_id IN (SELECT id FROM PHOTO_ATTR_TMP) AND local_id NOT IN (SELECT F.local_id FROM LOCAL_FILES AS F WHERE F.id NOT IN (SELECT U.photo_id FROM UPLOADER AS U WHERE U.photo_id IN (SELECT F.id FROM LOCAL_FILES AS F WHERE F.photo_attr_id IS NULL AND F.local_id IN (:localIds))) AND F.photo_attr_id IS NULL AND F.local_id IN (:localIds))")
    abstract fun _deleteLocalFilesByLocalIds(localIds: List<Long>): Int

    /**
     * Runs the delete once per chunk of localIdList and adds up the per-chunk counts, so the
     * result is the total number of rows removed.
     */
    open fun deleteLocalFilesByLocalIds(localIdList: List<Long>) = localIdList.mapInChunks { chunk ->
        _deleteLocalFilesByLocalIds(chunk)
    }.sumAll()

    /**
     * Only the row with id 1 is read, and the result is null when no such row is stored.
     */
    @Query("SELECT * FROM FILTER WHERE id = 1")
    abstract fun getFilter(): PhotoFilterEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun _insertFilter(filter: PhotoFilterEntity): Long

    @Update
    abstract fun _updateFilter(filter: PhotoFilterEntity)

    /**
     * Works as an upsert: the IGNORE insert returns -1 only when a row with the same key already
     * exists, and only then is that row overwritten by the update.
     */
    open fun setFilter(filterEntity: PhotoFilterEntity) {
        val id = _insertFilter(filterEntity)
        if (id == -1L) _updateFilter(filterEntity)
    }

    /**
     * is_uploaded is used as a bare truth test, so any non-zero value counts.
     */
    @Query("SELECT count(*) FROM PHOTO_MASTER WHERE is_uploaded")
    abstract fun getBackendPhotosCount(): Int

    /**
     * Uses the same deleted > 1512049999 test as every trash query here, whatever is_uploaded
     * holds.
     */
    @Query("SELECT count(*) FROM PHOTO_MASTER WHERE deleted > 1512049999")
    abstract fun getBackendTrashPhotosCount(): Int

    /* TIMELINE */

    @Query("UPDATE PHOTO_MASTER SET backend_timeline_exists = 0 WHERE deleted = 0 AND is_uploaded")
    abstract fun markBackendTimelinePhotosNotExist()

    /**
     * Second half of the timeline mark-and-sweep. markBackendTimelinePhotosNotExist first clears
     * backend_timeline_exists on every live uploaded photo, and this query then sets it back to 1
     * for the given ids. Running them in the other order would wipe out the fresh marks.
     */
    @Query("UPDATE PHOTO_MASTER SET backend_timeline_exists = 1 WHERE id IN (:autoIds)")
    abstract fun _markBackendTimelinePhotosExistByAutoIds(autoIds: List<Long>)

    open fun markBackendTimelinePhotosExistByAutoIds(autoIds: List<Long>) {
        autoIds.mapInChunks { chunk -> _markBackendTimelinePhotosExistByAutoIds(chunk) }
    }

    /**
     * Resets deleted to 0 on every row past the trash threshold, regardless of
     * backend_timeline_exists. This drops them from all trash queries and, for uploaded rows,
     * brings them back into the timeline queries.
     */
    @Query("UPDATE PHOTO_MASTER SET deleted = 0 WHERE deleted > 1512049999")
    abstract fun markBackendTimelineNonExistingPhotosDeleted()

    @Transaction
    @Query("SELECT * FROM PHOTO_MASTER WHERE deleted = 0 AND is_uploaded ORDER BY is_favorite DESC, date_added DESC LIMIT :limit OFFSET :offset")
    abstract fun getAllTimelineItemsInRangeAsync(
        offset: Long,
        limit: Long
    ): Observable<List<TimelineItemDto>>

    /**
     * Only favorites match, so the is_favorite key never changes the order, and exif_date_taken
     * only breaks ties between equal date_added values.
     */
    @Query("SELECT * FROM PHOTO_MASTER WHERE is_favorite AND deleted = 0 AND is_uploaded ORDER BY is_favorite DESC, date_added DESC, exif_date_taken DESC LIMIT :limit OFFSET :offset")
    abstract fun getFilteredTimelineItemsInRangeAsync(
        offset: Long,
        limit: Long
    ): Observable<List<TimelineItemDto>>

    /**
     * PagingSource with the same order. Room invalidates it when PHOTO_MASTER changes, so the
     * pager reloads.
     */
    @Transaction
    @Query("SELECT * FROM PHOTO_MASTER WHERE deleted = 0 AND is_uploaded ORDER BY is_favorite DESC, date_added DESC")
    abstract fun getAllTimelineItemsPagingSource(): PagingSource<Int, TimelineItemDto>

    @Query("SELECT * FROM PHOTO_MASTER WHERE is_favorite AND deleted = 0 AND is_uploaded ORDER BY is_favorite DESC, date_added DESC, exif_date_taken DESC")
    abstract fun getFilteredTimelineItemsPagingSource(): PagingSource<Int, TimelineItemDto>

    /**
     * Groups uploaded rows by month and year of exif_date_taken, read as Unix seconds in UTC, and
     * also by deleted. Photos taken on 5 and 28 March 2021 with deleted = 0 share one "03.2021"
     * section. A trashed photo from that month forms a second section because its deleted value
     * differs.
     */
    @Query("SELECT *, MIN(exif_date_taken), MAX(id) FROM PHOTO_MASTER WHERE is_uploaded GROUP BY strftime('%m.%Y', datetime(exif_date_taken, 'unixepoch')), deleted ORDER BY exif_date_taken DESC")
    abstract fun getTimelineMonthSectionsAsync(): Observable<List<MonthSectionDto>>

    /**
     * Trash sections group by the month of the deleted value, read as Unix seconds, so items fall
     * under the month they were trashed rather than the month they were taken.
     */
    @Query("SELECT *, MIN(exif_date_taken), MAX(id) FROM PHOTO_MASTER WHERE deleted > 1512049999 GROUP BY strftime('%m.%Y', datetime(deleted, 'unixepoch')), deleted ORDER BY deleted DESC")
    abstract fun getTrashMonthSectionsAsync(): Observable<List<MonthSectionDto>>

    @Transaction
    @Query("SELECT * FROM PHOTO_MASTER WHERE deleted > 1512049999 ORDER BY deleted DESC")
    abstract fun getAllTrashedItemsPagingSource(): PagingSource<Int, TimelineItemDto>

    @Transaction
    @Query("SELECT * FROM PHOTO_MASTER WHERE deleted > 1512049999 ORDER BY deleted DESC LIMIT :limit OFFSET :offset")
    abstract fun getAllTrashedItemsInRangeAsync(
        offset: Long,
        limit: Long
    ): Observable<List<TimelineItemDto>>

    /**
     * IS acts like = here because the Long argument is never null. The Maybe completes without a
     * value when no row matches.
     */
    @Transaction
    @Query("SELECT * FROM PHOTO_MASTER WHERE id IS :photoAutoId LIMIT 1")
    abstract fun getTimelineItemByAutoId(photoAutoId: Long): Maybe<TimelineItemDto>

    @Transaction
    @Query("SELECT * FROM PHOTO_MASTER WHERE backend_id IS :backendId LIMIT 1")
    abstract fun getTimelineItemByBackendId(backendId: String): TimelineItemDto?

    @Transaction
    @Query("SELECT * FROM PHOTO_MASTER WHERE backend_id IN (:backendIds)")
    abstract fun getTimelineItemsByBackendIds(backendIds: List<String>): List<TimelineItemDto>

    @Transaction
    @Query("SELECT * FROM PHOTO_MASTER WHERE backend_id IN (:backendIds)")
    abstract fun getTimelineItemsObservableByBackendIds(backendIds: List<String>): Observable<List<TimelineItemDto>>

    /**
     * Returns at most one item, the first in timeline order, in a list that is empty when the
     * timeline has nothing.
     */
    @Query("SELECT * FROM PHOTO_MASTER WHERE deleted = 0 AND is_uploaded ORDER BY is_favorite DESC, date_added DESC LIMIT 1")
    abstract fun getLastBackendTimelineItemAsync(): Observable<List<TimelineItemDto>>

    /**
     * Counts rows of the type with deleted = 0, including rows not yet uploaded.
     */
    @Query("SELECT COUNT(*) FROM PHOTO_MASTER WHERE type = :type AND deleted = 0")
    abstract fun getBackendItemCountByTypeAsync(type: String): Observable<Int>

    @Query("SELECT COUNT(*) FROM PHOTO_MASTER WHERE deleted > 1512049999")
    abstract fun getTrashItemCountAsync(): Observable<Int>

    // Remove local files whose photo and photo attributes no longer exist
    @Query("DELETE FROM LOCAL_FILES WHERE photo_id NOT IN (SELECT id FROM PHOTO_MASTER) AND photo_attr_id NOT IN (SELECT id from PHOTO_ATTR)")
    abstract fun deleteLeakedLocalFiles()

    /**
     * Removes never-uploaded photos whose attr row is gone. A NULL photo_attr_id makes the NOT IN
     * test NULL, so those photos stay unless PHOTO_ATTR is empty. Running
     * cleanInvalidRefsInPhotoAttrs first would turn dangling refs into NULL and spare them.
     */
    @Query("DELETE FROM PHOTO_MASTER WHERE photo_attr_id NOT IN (SELECT id FROM PHOTO_ATTR) AND is_uploaded = 0")
    abstract fun deleteLocalOnlyPhotosIfNoFilesAssociated()

    // Clear references to photo attributes that no longer exist
    @Query("UPDATE PHOTO_MASTER SET photo_attr_id = NULL WHERE photo_attr_id NOT IN (SELECT id FROM PHOTO_ATTR)")
    abstract fun cleanInvalidRefsInPhotoAttrs()

    /**
     * Removes attr rows whose id appears in no PHOTO_MASTER.photo_attr_id. LOCAL_FILES references
     * are not checked, so an attr used only by a local file is deleted as well.
     */
    @Query("DELETE FROM PHOTO_ATTR WHERE id NOT IN (SELECT photo_attr_id FROM PHOTO_MASTER)")
    abstract fun deleteOrphanPhotoAttrs()

    @Query("DELETE FROM FILTER")
    abstract fun clearFilter()

    @Query("UPDATE LOCAL_FILES " +
            "SET deletion_status = 'NONE' " +
            "WHERE local_id IN (SELECT PM.local_id FROM LOCAL_FILES AS PM WHERE PM.deletion_status = 'PENDING') " +
            "AND photo_id IS NULL")
    /**
     * Works on LOCAL_FILES, not PHOTO_MASTER. Any file with no photo_id whose local_id is shared
     * by a file in 'PENDING' deletion is set to 'NONE'. A file counts as sharing with itself, so a
     * lone pending file with no photo is reset too.
     */
    abstract fun markBackendTrashNonExistingPhotosDeleted()

    /**
     * Clears trash_exists on uploaded trashed rows. markBackendTrashPhotosExistByAutoIds must
     * follow to set it again for the given ids; this is the same mark-and-sweep order as the
     * timeline pair.
     */
    @Query("UPDATE PHOTO_MASTER SET trash_exists = 0 WHERE deleted > 1512049999 AND is_uploaded")
    abstract fun markBackendTrashPhotosNotExist()

    @Query("UPDATE PHOTO_MASTER SET trash_exists = 1 WHERE id IN (:autoIds)")
    abstract fun _markBackendTrashPhotosExistByAutoIds(autoIds: List<Long>)

    open fun markBackendTrashPhotosExistByAutoIds(autoIds: List<Long>) {
        autoIds.mapInChunks { chunk -> _markBackendTrashPhotosExistByAutoIds(chunk) }
    }

    @Query("UPDATE PHOTO_MASTER SET deletion_status = 'DELETED', deleted = 0 WHERE backend_id IN (:backendIds)")
    abstract fun _markPhotosDeletedPermanentlyByBackendId(backendIds: List<String>)

    /**
     * Each matched photo becomes 'DELETED' and has deleted reset to 0, so it drops out of every
     * trash query and count here.
     */
    open fun markPhotosDeletedPermanentlyByBackendId(backendIdList: List<String>) {
        backendIdList.mapInChunks { chunk ->
            _markPhotosDeletedPermanentlyByBackendId(chunk)
        }
    }

    /**
     * Clears deleted for all uploaded trashed rows in one statement and leaves deletion_status
     * unchanged.
     */
    @Query("UPDATE PHOTO_MASTER SET deleted = 0 WHERE deleted > 1512049999 AND is_uploaded")
    abstract fun markAllTrashedPhotosDeletedPermanently()

    /**
     * Same as the previous query but skips rows in 'PENDING' deletion, so photos queued for
     * deletion stay in the trash.
     */
    @Query("UPDATE PHOTO_MASTER SET deleted = 0 WHERE deleted > 1512049999 AND deletion_status != 'PENDING' AND is_uploaded")
    abstract fun markAllTrashedPhotosRestored()

    @Query("UPDATE PHOTO_MASTER SET deletion_status = 'DELETED' WHERE backend_id IN (:photoBackendIds)")
    abstract fun _markTrashedPhotosDeletedByBackendId(photoBackendIds: List<String>)

    /**
     * Only deletion_status changes. deleted keeps its value, so these rows still match the trash
     * queries.
     */
    open fun markTrashedPhotosDeletedByBackendId(photoBackendIdList: List<String>) {
        photoBackendIdList.mapInChunks { chunk ->
            _markTrashedPhotosDeletedByBackendId(chunk)
        }
    }

    @Query("UPDATE PHOTO_MASTER SET deleted = 0 WHERE backend_id IN (:backendIds)")
    abstract fun _markPhotosRestoredByBackendId(backendIds: List<String>)

    /**
     * Setting deleted to 0 moves uploaded rows from the trash queries back into the timeline
     * queries; deletion_status is left as it is.
     */
    open fun markPhotosRestoredByBackendId(backendIdList: List<String>) {
        backendIdList.mapInChunks { chunk ->
            _markPhotosRestoredByBackendId(chunk)
        }
    }

    @Query("UPDATE PHOTO_MASTER SET deletion_status = 'PENDING' WHERE id IN (:photoAutoIds)")
    abstract fun _markPhotosDeletedByAutoId(photoAutoIds: List<Long>)

    /**
     * Sets photos to 'PENDING' by auto id and leaves deleted untouched, so they stay wherever they
     * were listed. markAllTrashedPhotosRestored will then skip them.
     */
    open fun markPhotosDeletedByAutoId(photoAutoIdList: List<Long>) {
        photoAutoIdList.mapInChunks { chunk ->
            _markPhotosDeletedByAutoId(chunk)
        }
    }
}
