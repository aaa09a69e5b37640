/*
 * Mirrors one pass of a local media scan into the timeline database, keeping local file rows,
 * photo-attr rows and photo-master rows linked to each other. A caller must run
 * beginUpdateFilesFromLocal, then updateFilesFromLocal once per batch of scanned items, then
 * endUpdateFilesFromLocal. Each of these runs inside a throttled database transaction. The begin
 * step fills nonExistingFileIds with every stored local id, and each batch removes the ids it
 * sees. The end step deletes the ids left over, repairs the links between rows, and clears the
 * 34→35 migration data.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dao.BucketDao
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.migration.m_34_35.MgrDao_34_35
import com.evsatro.cloudikephotos.core.utils.BarredFile

/**
 * Holds state across one scan pass, so one instance should drive the begin, update and end calls
 * of that pass.
 */
class LocalScanDaoHelper {

    companion object {
        private const val TAG = "PhLocalScanDaoHlp"
    }

    /**
     * Local ids of stored files not yet seen in this pass; it is lateinit, so updateFilesFromLocal
     * before beginUpdateFilesFromLocal throws UninitializedPropertyAccessException.
     */
    private lateinit var nonExistingFileIds: HashSet<Long>

    private fun createFile(
        item: LocalScanItem,
        photoAttr: PhotoAttrEntity,
        isBucketEnabled: Boolean,
        dao: TimelineDao
    ): LocalFileEntity {
        // The fresh entity has autoId 0; the id returned by insertLocalFile is copied back so
        // callers can link attrs to this row.
        val fileRecord = item.toLocalFileEntity()
        fileRecord.attrId = photoAttr.autoId
        fileRecord.isBucketEnabled = isBucketEnabled
        fileRecord.autoId = dao.insertLocalFile(fileRecord)
        return fileRecord
    }

    private fun createPhoto(
        item: LocalScanItem,
        photoAttr: PhotoAttrEntity,
        dao: TimelineDao,
        mgrDao: MgrDao_34_35?
    ): PhotoMasterEntity {
        // The migration hook runs before the insert, so a photo matching a deleted record is
        // stored already deleted.
        val photoEntity = toPhotoEntity(item, true)
        photoEntity.attrId = photoAttr.autoId
        photoEntity.migratePhotoMaster_34_35_createPhoto(item, mgrDao)
        photoEntity.autoId = dao.insertPhoto(photoEntity)
        return photoEntity
    }

    private fun createPhotoAttr(
        item: LocalScanItem,
        isBucketEnabled: Boolean,
        dao: TimelineDao
    ): PhotoAttrEntity {
        // The new attr carries no file refs yet; callers fill fileId, filePath and fileLocalId
        // once the file row exists.
        val photoAttr = item.toPhotoAttrEntity()
        photoAttr.isBucketEnabled = isBucketEnabled
        photoAttr.autoId = dao.insertPhotoAttr(photoAttr)
        return photoAttr
    }

    private fun updateFile(
        ex: LocalFileEntity,
        item: LocalScanItem,
        dao: TimelineDao
    ): LocalFileEntity {
        // Rebuilds the row from the scan item but keeps the stored identity, attr link and bucket
        // flag, so a caller that re-links a file must set ex.attrId before calling this.
        val fileEntity = item.toLocalFileEntity()
        fileEntity.autoId = ex.autoId
        fileEntity.attrId = ex.attrId
        fileEntity.isBucketEnabled = ex.isBucketEnabled
        dao.updateLocalFile(fileEntity)
        return fileEntity
    }

    private fun updatePhotoAndAttrIfLocalOnly(
        item: LocalScanItem,
        attrAutoId: Long,
        dao: TimelineDao,
        mgrDao: MgrDao_34_35?
    ) {
        // Only photos that exist locally alone may take new metadata from the scan.
        if (!dao.isLocalOnlyPhotoByAttrId(attrAutoId)) {
            Logger.main().v(
                TAG,
                "Photo-master nor photo-attr were not updated " +
                        "because it's not local-only: attrAutoId: $attrAutoId"
            )
            return
        }
        val pa = dao.getPhotoAttrByAutoId(attrAutoId)
        if (pa != null) {
            val p = dao.getLocalOnlyPhotoByAttrId(attrAutoId)
            // Also requires that the photo has no backendId and is still pending or failed, so a
            // photo the backend knows keeps its data.
            if (p != null && p.backendId == null &&
                p.uploadStatus in listOf(
                    PhotoMasterEntity.UploadStatus.PENDING.name,
                    PhotoMasterEntity.UploadStatus.ERROR.name,
                    PhotoMasterEntity.UploadStatus.PERMANENT_ERROR.name
                )
            ) {
                // The attr is rebuilt from the scan item, keeping its id, its file refs and its
                // bucket flag.
                val paNew = item.toPhotoAttrEntity()
                paNew.autoId = pa.autoId
                paNew.fileId = pa.fileId
                paNew.filePath = pa.filePath
                paNew.fileLocalId = pa.fileLocalId
                paNew.isBucketEnabled = pa.isBucketEnabled
                dao.updatePhotoAttr(paNew)
                Logger.main().v(TAG, "Photo-attr was updated from $pa to $paNew")
                // The copy keeps the state before the changes below, used only for the log line.
                val pNew = p.copy()
                p.createdOrigAt = item.takenAt
                p.migratePhotoMaster_34_35_updatePhoto(item, mgrDao)
                dao.updatePhoto(p)
                Logger.main().v(TAG, "Photo-master was updated from $pNew to $p")
            } else {
                Logger.main().v(
                    TAG,
                    "Photo-master nor photo-attr were not updated " +
                            "because of photo-master status: $p"
                )
            }
        } else {
            Logger.main().w(
                TAG,
                "Photo-master nor photo-attr were not updated " +
                        "because  photo-attr not found. attrAutoId: $attrAutoId"
            )
        }
    }

    private fun PhotoMasterEntity.migratePhotoMaster_34_35_createPhoto(
        item: LocalScanItem,
        mgrDao: MgrDao_34_35?
    ) {
        // A null mgrDao means no migration rows exist, so new photos are never marked deleted.
        if (mgrDao != null) {
            // Matches by full path, or by file name plus size, so a moved file of the same size
            // also counts as the deleted photo.
            val deletedPhoto = mgrDao.getDeletedPhotoByPathOrFileNameAndSize(
                item.path,
                BarredFile(item.path).name,
                item.size
            )
            if (deletedPhoto != null) {
                isDeleted = true
                Logger.main().v(
                    TAG,
                    "Mgr_34_35: found deleted photo $deletedPhoto for item $item." +
                            " Made new photo deleted: $this"
                )
            }
        }
    }

    private fun PhotoMasterEntity.migratePhotoMaster_34_35_updatePhoto(
        item: LocalScanItem,
        mgrDao: MgrDao_34_35?
    ) {
        // Only a photo already marked deleted is checked; if no deleted record matches it any
        // more, it is restored.
        if (mgrDao != null && isDeleted) {
            val deletedPhoto = mgrDao.getDeletedPhotoByPathOrFileNameAndSize(
                item.path,
                BarredFile(item.path).name,
                item.size
            )
            if (deletedPhoto == null) {
                Logger.main().v(
                    TAG,
                    "Mgr_34_35: deleted photo not found for item $item, but existing photo " +
                            "marked as deleted: $this. Making it non-deleted."
                )
                isDeleted = false
            }
        }
    }

    private fun updateFileChecksum(
        file: LocalFileEntity,
        localItem: LocalScanItem,
        dao: TimelineDao,
        mgrDao: MgrDao_34_35?,
    ) {
        // Callers only reach this with a non-null checksum; a null here would throw.
        val cs = localItem.checksum!!
        val pa = dao.getPhotoAttrByChecksum(cs)
        val paf: PhotoAttrEntity
        // No attr has the new checksum yet, so a new attr and photo are made and tied to this file
        // at once.
        if (pa == null) {
            paf = createPhotoAttr(localItem, file.isBucketEnabled, dao)
            paf.fileId = file.autoId
            paf.filePath = file.path
            paf.fileLocalId = file.localId
            dao.updatePhotoAttr(paf)
            Logger.main().v(TAG, "Photo-attr created: $paf")

            val pmf = createPhoto(localItem, paf, dao, mgrDao)
            Logger.main().v(TAG, "Photo-master created: $pmf")
        } else {
            // An attr with this checksum exists; it is refreshed if local-only and then reread so
            // paf has the stored values.
            updatePhotoAndAttrIfLocalOnly(
                item = localItem, attrAutoId = pa.autoId, dao = dao,
                mgrDao = mgrDao
            )
            paf = dao.getPhotoAttrByAutoId(pa.autoId)!!
        }
        // Must be set before updateFile, which copies attrId from ex; otherwise the file would
        // keep its old attr link.
        file.attrId = paf.autoId
        updateFile(ex = file, item = localItem, dao = dao)

        // fileId 0 means the found attr has no file yet, so this file becomes its file.
        if (paf.fileId == 0L) {
            paf.fileId = file.autoId
            paf.filePath = file.path
            paf.fileLocalId = file.localId
            dao.updatePhotoAttr(paf)
        }
    }

    /**
     * autoId, attrId and the bucket flag are placeholders that every caller overwrites.
     */
    private fun LocalScanItem.toLocalFileEntity() = LocalFileEntity(
        autoId = 0L,
        attrId = 0L,
        localId = localId,
        path = path,
        bucketId = bucketId,
        takenAt = takenAt,
        addedAt = addedAt,
        modifiedAt = modifiedAt,
        isBucketEnabled = false
    )

    /**
     * Throws on a null checksum, so it is only used for items that carry one.
     */
    private fun LocalScanItem.toPhotoAttrEntity() = PhotoAttrEntity(
        0L,
        0L,
        null,
        localId,
        mediaType.name,
        mimeType,
        width,
        height,
        longitude,
        latitude,
        size,
        checksum!!,
        false
    )

    /**
     * A locally scanned photo is the user's own. createPhoto passes true for the bucket flag; the
     * real flag is applied to the attr later by updateBucketEnabledForAllAttrs,
     * which runs because every path that creates a photo also sets isConsistencyNeeded.
     */
    private fun toPhotoEntity(
        item: LocalScanItem,
        isBucketEnabled: Boolean
    ) = PhotoMasterEntity(
        autoId = 0L,
        attrId = 0L,
        createdOrigAt = item.takenAt,
        uploadStatus = PhotoMasterEntity.UploadStatus.PENDING.name,
        isMyOwn = true
    )


    /////////////
    // Operations
    /////////////

    internal fun updateFilesFromLocalInternal(
        items: List<LocalScanItem>,
        dao: TimelineDao,
        bucketDao: BucketDao,
        mgrDao: MgrDao_34_35?
    ) {
        val time = System.currentTimeMillis()

        // A set makes each per-item bucket check a hash lookup.
        val enabledBuckedIds = HashSet(bucketDao.getEnabledBucketIds())
        // Set only when photo-attrs were created or re-linked, so links must be made consistent afterwards
        var isConsistencyNeeded = false

        items.forEach { item ->
            Logger.main().v(TAG, "Start processing local file: $item")
            val remoteCs: String? = item.checksum
            val isBucketEnabled = item.bucketId in enabledBuckedIds
            // Looks up the stored file by MediaStore-style local id, together with the checksum of
            // its linked attr.
            val fileInspection = dao.getLocalFileWithChecksumByLocalId(item.localId)
            if (fileInspection != null) {
                // A file found again is kept and is not deleted at the end of the pass.
                nonExistingFileIds.remove(fileInspection.file.localId)
                // Without a new checksum only the file row can change, and only when the item is
                // newer; for example, modifiedAt 1700 against a stored 1500 updates it, while
                // equal values skip it.
                if (remoteCs == null) {
                    if (item.modifiedAt > fileInspection.file.modifiedAt) {
                        updateFile(ex = fileInspection.file, item = item, dao = dao)
                    }
                } else {
                    // Same content: the file and a local-only photo are refreshed only when the
                    // item is newer.
                    if (fileInspection.checksum == remoteCs) {
                        if (item.modifiedAt > fileInspection.file.modifiedAt) {
                            updateFile(ex = fileInspection.file, item = item, dao = dao)
                            updatePhotoAndAttrIfLocalOnly(
                                item = item,
                                attrAutoId = fileInspection.file.attrId,
                                dao = dao,
                                mgrDao
                            )
                        }
                    } else {
                        // Changed content moves the file to another attr, so the old attr may be
                        // left without a file.
                        isConsistencyNeeded = true
                        Logger.main().v(
                            TAG,
                            "Local file checksum was changed. New checksum: '$remoteCs'," +
                                    " existing local file $fileInspection"
                        )
                        updateFileChecksum(fileInspection.file, item, dao, mgrDao)
                    }
                }
            } else {
                // A new file needs a checksum to find or create its attr, so without one it is
                // left out of this pass.
                if (remoteCs == null) {
                    Logger.main().e(TAG, "Item has no checksum, but it's new file, skipping: $item")
                } else {
                    isConsistencyNeeded = true
                    // Another file with the same checksum may already have an attr, for example a
                    // copy or a photo known from the backend.
                    val repo = dao.getPhotoAttrByChecksum(remoteCs)
                    if (repo != null) {
                        val fRepoCreated = createFile(item, repo, isBucketEnabled, dao)
                        Logger.main().v(TAG, "Local file created for existing photo-attr. Local file: $fRepoCreated")
                        updatePhotoAndAttrIfLocalOnly(
                            item = item,
                            attrAutoId = repo.autoId,
                            dao = dao,
                            mgrDao = mgrDao
                        )
                        // Reread after the possible update, so the fileId check below sees the
                        // stored value.
                        val paf = dao.getPhotoAttrByAutoId(repo.autoId)!!
                        if (paf.fileId == 0L) {
                            paf.fileId = fRepoCreated.autoId
                            paf.filePath = fRepoCreated.path
                            paf.fileLocalId = fRepoCreated.localId
                            dao.updatePhotoAttr(paf)
                            Logger.main().v(
                                TAG,
                                "Existing photo-attr's refs assigned to local file. Photo-attr: $paf," +
                                        " local-file: $fRepoCreated"
                            )
                        }
                    } else {
                        // Order matters: the attr id is needed by both photo and file, and the
                        // file id is written back into the attr last.
                        val paNew = createPhotoAttr(item, isBucketEnabled, dao)
                        Logger.main().v(TAG, "Photo-attr created: $paNew")
                        val p = createPhoto(item, paNew, dao, mgrDao)
                        Logger.main().v(TAG, "Photo created: $p")
                        val fNew = createFile(item, paNew, isBucketEnabled, dao)
                        Logger.main().v(TAG, "Local file created: $fNew")
                        paNew.fileId = fNew.autoId
                        paNew.filePath = fNew.path
                        paNew.fileLocalId = fNew.localId
                        dao.updatePhotoAttr(paNew)
                        Logger.main().v(
                            TAG,
                            "Photo-attr's refs assigned to local file." +
                                    " Photo-attr: $paNew," +
                                    " local-file: $fNew"
                        )
                    }
                }
            }
        }
        val t = System.currentTimeMillis() - time
        // The repair steps run in the same order as in
        // deleteNonExistingFilesAndReassignPhotoAttrs, and only when a batch created or moved a
        // link.
        if (isConsistencyNeeded) {
            var tReassign = System.currentTimeMillis()
            dao.reassignPhotoAttrs()
            tReassign = System.currentTimeMillis() - tReassign

            var tClean = System.currentTimeMillis()
            dao.cleanInvalidRefsInPhotoAttrs()
            tClean = System.currentTimeMillis() - tClean

            var tDeleteLocal = System.currentTimeMillis()
            dao.deleteLocalOnlyPhotosIfNoFilesAssociated()
            tDeleteLocal = System.currentTimeMillis() - tDeleteLocal

            var tDeleteOrphan = System.currentTimeMillis()
            dao.deleteOrphanPhotoAttrs()
            tDeleteOrphan = System.currentTimeMillis() - tDeleteOrphan

            var tUpdBuckets = System.currentTimeMillis()
            bucketDao.updateBucketEnabledForAllAttrs()
            tUpdBuckets = System.currentTimeMillis() - tUpdBuckets

            Logger.main().v(
                TAG,
                "#benchmark-local updateItems $t" +
                        "; reassign $tReassign" +
                        "; clean $tClean" +
                        "; deleteLocal $tDeleteLocal" +
                        "; deleteOrphan $tDeleteOrphan" +
                        "; updateBuckets $tUpdBuckets" +
                        "; total consistency ${tReassign + tClean + tDeleteLocal + tDeleteOrphan + tUpdBuckets}"
            )
        } else {
            Logger.main().v(TAG, "#benchmark-local updateItems $t; no consistency links need update")
        }
    }

    fun beginUpdateFilesFromLocal(db: PhotoDatabase) {
        var deleteLeakedFiles = 0L
        // Leaked file rows are removed before the ids are collected, so they never enter
        // nonExistingFileIds.
        db.runInThrottledTransaction {
            deleteLeakedFiles = System.currentTimeMillis()
            db.timelineDao().deleteLeakedLocalFiles()
            deleteLeakedFiles = System.currentTimeMillis() - deleteLeakedFiles
        }
        Logger.main().v(TAG, "#benchmark-local DeleteLeakedFiles took $deleteLeakedFiles")
        nonExistingFileIds = HashSet(db.timelineDao().getAllLocalFileLocalIds())
    }

    fun updateFilesFromLocal(itemList: List<LocalScanItem>, db: PhotoDatabase): Long {
        // The migration DAO is passed only while its table holds rows; an empty table means
        // nothing to match.
        val isNeedMigration_34_35 = !db.mgrDao_34_35().isEmpty()
        var pureUpdateTime = 0L
        // The returned time covers only the work inside the transaction block, as measured in
        // pureUpdateTime.
        db.runInThrottledTransaction {
            pureUpdateTime = System.currentTimeMillis()
            updateFilesFromLocalInternal(
                itemList,
                db.timelineDao(),
                db.bucketDao(),
                if (isNeedMigration_34_35) db.mgrDao_34_35() else null
            )
            pureUpdateTime = System.currentTimeMillis() - pureUpdateTime
        }
        return pureUpdateTime
    }

    fun endUpdateFilesFromLocal(db: PhotoDatabase) {
        db.runInThrottledTransaction {
            val t = System.currentTimeMillis()
            deleteNonExistingFilesAndReassignPhotoAttrs(db.timelineDao(), db.bucketDao())
            Logger.main().v(TAG, "#benchmark-local DeleteNonExisting took ${System.currentTimeMillis() - t}")

            // Migration rows are used only during the first full pass and are cleared after it, so
            // later scans skip the migration matching.
            db.mgrDao_34_35().clear()
        }
        // Emptied so that a finished pass leaves no stale ids for the next begin call.
        nonExistingFileIds.clear()
    }

    internal fun deleteNonExistingFilesAndReassignPhotoAttrs(
        dao: TimelineDao,
        bucketDao: BucketDao
    ) {
        // Whatever ids no batch removed belong to files the scan did not find; deleting them can
        // leave attrs and local-only photos without a file, which the steps that follow handle.
        val deleted = dao.deleteLocalFilesByLocalIds(nonExistingFileIds.toList())
        Logger.main().d(TAG, "Deleted non existing local file records: $deleted")
        dao.reassignPhotoAttrs()
        dao.cleanInvalidRefsInPhotoAttrs()
        dao.deleteLocalOnlyPhotosIfNoFilesAssociated()
        dao.deleteOrphanPhotoAttrs()
        bucketDao.updateBucketEnabledForAllAttrs()
    }
}
