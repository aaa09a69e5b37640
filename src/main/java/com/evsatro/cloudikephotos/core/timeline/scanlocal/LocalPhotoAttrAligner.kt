/*
 * Checks and repairs each local scan item before it goes on: missing or zero timestamps and sizes
 * are filled in from the file on disk, or else from entities already stored for the item. Values
 * that look like seconds or microseconds are rescaled to milliseconds. Items that cannot be
 * repaired are dropped. Each surviving item is then marked as needing its content re-read when no
 * stored entities exist for it or when its size or modification time differs from the stored ones.
 * A per-item provider supplies the file and the stored entities.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import io.reactivex.disposables.Disposable
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Works on the given items in place and does not copy them, so callers see the corrected fields on
 * the objects they passed in.
 */
class LocalPhotoAttrAligner(
    private val db: PhotoDatabase,
    private val outerDisposable: Disposable
) {

    private companion object {
        const val TAG = "PhLocalAttrAlign"

        // roughly 10 years in milliseconds
        val TIMESTAMP_MILLIS_UPPER_GAP = TimeUnit.DAYS.toMillis(365) * 10
    }

    /**
     * Returns only the items that could be repaired, in input order, and returns an empty list for
     * empty input. Disposal of outerDisposable is checked before each item, and it ends the whole
     * call with CancellationException, so none of the items processed so far are returned.
     */
    fun alignAttrs(localScanItems: List<LocalScanItem>): List<LocalScanItem> {
        val result = ArrayList<LocalScanItem>(localScanItems.size)
        val dao = db.timelineDao()
        for (item in localScanItems) {
            if (outerDisposable.isDisposed()) throw CancellationException()
            // A new provider is made for each item, so the file and entity lookups always belong
            // to the current item.
            val itemDataProvider = LazyItemDataProvider(item = item, timelineDao = dao)
            // Repair has to run before setIsFileContentModified, because that check compares the
            // corrected size and modifiedAt with the stored entities.
            if (!fixTimestampsAndSize(item, itemDataProvider)) {
                Logger.main().w(TAG, "Skipping: can't fix one or more timestamps or file size of item $item")
                continue
            }
            setIsFileContentModified(item, itemDataProvider)
            result.add(item)
        }
        return result
    }

    /**
     * For each field, the value from the file comes first and the stored entity is the fallback.
     * Returns false at the first field that neither source can supply. Fields fixed before that
     * point stay changed on the item, but the caller drops the item anyway.
     */
    private fun fixTimestampsAndSize(item: LocalScanItem, provider: LazyItemDataProvider): Boolean {
        // values of 10 seconds or less are considered unset
        fun isSet(long: Long) = long > 10000

        // Read once here and reused for all three timestamps and for the size checks below.
        val fileModifiedAt = provider.file.lastModified()
        val fileSize = provider.file.length()
        // When the file time is unusable, takenAt falls back to createdOrigAt of the stored master
        // entity.
        if (!isSet(item.takenAt)) {
            var message = "takenAt timestamp is invalid: ${item.takenAt};"
            if (isSet(fileModifiedAt)) {
                message += " using fileModifiedAt: $fileModifiedAt; item was: $item"
                Logger.main().w(TAG, message)
                item.takenAt = fileModifiedAt
            } else {
                message += " fileModifiedAt is invalid: ${provider.file};"
                val photoMasterEntity = provider.photoMasterEntity
                if (photoMasterEntity != null && isSet(photoMasterEntity.createdOrigAt)) {
                    message += " reusing old value from photoMasterEntity: $photoMasterEntity; item was: $item"
                    Logger.main().w(TAG, message)
                    item.takenAt = photoMasterEntity.createdOrigAt
                } else {
                    message += " photoMasterEntity is null or contains invalid value: $photoMasterEntity," +
                            " item's timestamp can't be fixed, skipping item $item"
                    Logger.main().e(TAG, message)
                    return false
                }
            }
        }
        // Same pattern as takenAt, except the fallback is the addedAt of the stored local-file
        // entity.
        if (!isSet(item.addedAt)) {
            var message = "addedAt timestamp is invalid: ${item.addedAt};"
            if (isSet(fileModifiedAt)) {
                message += " using fileModifiedAt: $fileModifiedAt; item was: $item"
                Logger.main().w(TAG, message)
                item.addedAt = fileModifiedAt
            } else {
                message += " fileModifiedAt is invalid: ${provider.file};"
                val localFileEntity = provider.localFileEntity
                if (localFileEntity != null && isSet(localFileEntity.addedAt)) {
                    message += " reusing old value from localFileEntity: $localFileEntity; item was: $item"
                    Logger.main().w(TAG, message)
                    item.addedAt = localFileEntity.addedAt
                } else {
                    message += " localFileEntity is null or contains invalid value: $localFileEntity," +
                            " timestamp can't be fixed, skipping item $item"
                    Logger.main().e(TAG, message)
                    return false
                }
            }
        }
        // This check is an inequality, not a validity test. A valid item.modifiedAt is still
        // replaced whenever it differs from the file time. If the file time is unset and the
        // stored entity has no usable value, the item is dropped even though its own modifiedAt
        // was valid.
        if (item.modifiedAt != fileModifiedAt) {
            var message = "modifiedAt ${item.modifiedAt} not equal to fileModifiedAt: $fileModifiedAt;"
            if (isSet(fileModifiedAt)) {
                message += " using fileModifiedAt; item was: $item"
                Logger.main().w(TAG, message)
                item.modifiedAt = fileModifiedAt
            } else {
                message += " fileModifiedAt is invalid: ${provider.file};"
                val localFileEntity = provider.localFileEntity
                if (localFileEntity != null && isSet(localFileEntity.modifiedAt)) {
                    message += " reusing old value from local-file entity: $localFileEntity; item was: $item"
                    Logger.main().w(TAG, message)
                    item.modifiedAt = localFileEntity.modifiedAt
                } else {
                    message += " localFileEntity is null or contains invalid value: $localFileEntity," +
                            " timestamp can't be fixed, skipping item $item"
                    Logger.main().e(TAG, message)
                    return false
                }
            }
        }
        // now fixing values which are in microseconds or seconds (instead of milliseconds), if possible
        val upperLimit = System.currentTimeMillis() + TIMESTAMP_MILLIS_UPPER_GAP
        // With now near 1.7e12 ms, upperLimit is about 2.0e12 and lowerLimit about 2.0e9. A value
        // of 1.7e15 in microseconds exceeds the upper limit and becomes 1.7e12. A value of 1.7e9
        // in seconds is below the lower limit and becomes 1.7e12.
        val lowerLimit = (System.currentTimeMillis() + TIMESTAMP_MILLIS_UPPER_GAP) / 1000
        // Earlier steps guarantee that takenAt is above 10000, so every value between that and
        // lowerLimit is treated as seconds.
        if (item.takenAt > upperLimit) {
            Logger.main().w(TAG, "takenAt timestamp is in microseconds, dividing by 1000. Item was: $item; upperLimit: $upperLimit")
            item.takenAt = item.takenAt / 1000
        } else if (item.takenAt < lowerLimit) {
            Logger.main().w(TAG, "takenAt timestamp is seconds, multiplying by 1000. Item was: $item; lowerLimit: $lowerLimit")
            item.takenAt = item.takenAt * 1000
        }
        // Only takenAt gets the seconds correction. addedAt and modifiedAt are checked against the
        // upper limit only.
        if (item.addedAt > upperLimit) {
            Logger.main().w(TAG, "addedAt timestamp is in microseconds, dividing by 1000. Item was: $item; upperLimit: $upperLimit")
            item.addedAt = item.addedAt / 1000
        }
        if (item.modifiedAt > upperLimit) {
            Logger.main().w(TAG, "modifiedAt timestamp is in microseconds, dividing by 1000. Item was: $item; upperLimit: $upperLimit")
            item.modifiedAt = item.modifiedAt / 1000
        }
        // A zero size is rejected even when it matches the file. A positive file size wins over
        // any other value, and the stored attr size is used only when the file reports a size of
        // zero or less.
        if (item.size == 0L || item.size != fileSize) {
            var message = "item.size ${item.size} is zero or not equal to fileSize $fileSize;"
            if (fileSize > 0) {
                message += " using fileSize; item was $item"
                Logger.main().w(TAG, message)
                item.size = fileSize
            } else {
                message += " fileSize is invalid: ${provider.file};"
                val photoAttrEntity = provider.photoAttrEntity
                if (photoAttrEntity != null && photoAttrEntity.size > 0) {
                    message += " reusing old size from photoAttrEntity: $photoAttrEntity; item was: $item"
                    Logger.main().w(TAG, message)
                    item.size = photoAttrEntity.size
                } else {
                    message += " photoAttrEntity is null or contains invalid value: $photoAttrEntity," +
                            " item.size can't be fixed, skipping item $item"
                    Logger.main().e(TAG, message)
                    return false
                }
            }
        }
        return true
    }

    /**
     * Content is marked as needing a read whenever either stored entity is missing, because there
     * is nothing to compare against. Otherwise the result comes from the size and time comparison.
     */
    private fun setIsFileContentModified(item: LocalScanItem, provider: LazyItemDataProvider) {
        val localFileEntity = provider.localFileEntity
        if (localFileEntity == null) {
            item.isFileContentModified = true
            Logger.main().v(TAG, "File content reading required because there is no local file entity. Item: $item")
        } else {
            val photoAttrEntity = provider.photoAttrEntity
            if (photoAttrEntity == null) {
                item.isFileContentModified = true
                Logger.main().v(TAG, "File content reading required because there is no photo-attr entity. Item: $item")
            } else {
                item.isFileContentModified = isSizeOrModificationTimeChanged(item, localFileEntity, photoAttrEntity)
            }
        }
    }

    /**
     * Size is compared with the attr entity and modification time with the local-file entity. Both
     * item values are the corrected ones, so any difference shows that the file has changed since
     * those entities were stored.
     */
    private fun isSizeOrModificationTimeChanged(
        item: LocalScanItem,
        localFileEntity: LocalFileEntity,
        photoAttrEntity: PhotoAttrEntity,
    ): Boolean {
        val isSizeChanged = (photoAttrEntity.size != item.size)
        val isModificationTimeChanged = (localFileEntity.modifiedAt != item.modifiedAt)
        val isChanged = isSizeChanged || isModificationTimeChanged
        if (isChanged) {
            Logger.main().v(
                TAG,
                "File content reading required because " +
                        "isSizeChanged=$isSizeChanged, isModificationTimeChanged=$isModificationTimeChanged. " +
                        "Item: $item, local-file: $localFileEntity, photo-attr: $photoAttrEntity"
            )
        }
        return isChanged
    }
}
