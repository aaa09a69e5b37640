/*
 * Reads pages of MediaStore rows as an RxJava observer and writes them into the photo database.
 * Each cursor is turned into LocalScanItem objects, their attributes are aligned against the
 * database, their file content is read, and they are stored through LocalScanDaoHelper. onStart
 * must run before the first onNext, because it creates the aligner and the content reader, and
 * both receive this observer. After each stored page it signals that a first chunk was read and
 * marks the local scan as running. Cancellation and interruption are recorded in wasCancelled and
 * error rather than rethrown.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import io.reactivex.observers.DisposableObserver
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

internal class MediaRepoObserver(
    private val context: Context,
    private val db: PhotoDatabase,
    private val localScanDaoHelper: LocalScanDaoHelper,
    private val mediaTypeContainer: LocalMediaTypeContainer,
    private val eventManager: EventManager,
) : DisposableObserver<Cursor>() {

    /**
     * Sum of milliseconds measured around each updateFilesFromLocal call, so it includes
     * transaction overhead. It is logged in onComplete and is only added to for pages not disposed
     * by the time the write returns.
     */
    private var totalDbUpdateTime = 0L
    /**
     * Running count of items handed to the database, summed across all pages.
     */
    private var totalPhotosRead = 0
    /**
     * Both are lateinit because they need this observer as a constructor argument; touching them
     * before onStart throws UninitializedPropertyAccessException.
     */
    private lateinit var attrAligner: LocalPhotoAttrAligner
    private lateinit var contentReader: LocalContentReader

    /**
     * Set by onError, or by onNext on cancellation or interruption, so callers can learn after the
     * stream ends why it stopped.
     */
    var error: Throwable? = null
        private set

    var wasCancelled: Boolean = false
        private set


    /**
     * The cursor is closed by use, even on the early return. A missing projection column makes
     * getColumnIndexOrThrow throw outside the per-row try, which aborts the whole page. DATE_ADDED
     * and DATE_MODIFIED are multiplied by 1000 because MediaStore keeps them in seconds; for
     * example 1700000000 becomes 1700000000000, the unit DATE_TAKEN already uses.
     */
    private fun convertRows(cursor: Cursor, mediaTypeContainer: LocalMediaTypeContainer) = cursor.use {
        val columnIndexOrThrow_DATA = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
        val columnIndexOrThrow_MIME_TYPE = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)

        val columnIndexOrThrow_BUCKET_ID = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)
        val columnIndexOrThrow_DATE_TAKEN = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
        val columnIndexOrThrow_DATE_ADDED = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
        val columnIndexOrThrow_DATE_MODIFIED = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
        val columnIndexOrThrow_WIDTH = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)
        val columnIndexOrThrow_HEIGHT = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)
        val columnIndexOrThrow_SIZE = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
        val columnIndexOrThrow_ID = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)

        // Presized to the cursor's row count, which the paged sources cap at QUERY_PAGE_SIZE.
        val linkedList = ArrayList<LocalScanItem>(cursor.count)
        while (cursor.moveToNext()) {
            try {
                // Checked on every row so disposal stops conversion promptly. The partial list is
                // returned, and readCursor then drops it on its own isDisposed check.
                if (isDisposed) {
                    Logger.main().i(TAG, "Fetching items cancelled")
                    return@use linkedList
                }
                val item = LocalScanItem(
                    localId = cursor.getLong(columnIndexOrThrow_ID),
                    path = cursor.getString(columnIndexOrThrow_DATA),
                    bucketId = cursor.getString(columnIndexOrThrow_BUCKET_ID),
                    takenAt = cursor.getLong(columnIndexOrThrow_DATE_TAKEN),
                    addedAt = cursor.getLong(columnIndexOrThrow_DATE_ADDED) * 1000,
                    modifiedAt = cursor.getLong(columnIndexOrThrow_DATE_MODIFIED) * 1000,
                    longitude = 0.0, // Null Island
                    latitude = 0.0, // Null Island
                    width = cursor.getInt(columnIndexOrThrow_WIDTH),
                    height = cursor.getInt(columnIndexOrThrow_HEIGHT),
                    size = cursor.getLong(columnIndexOrThrow_SIZE),
                    mimeType = cursor.getString(columnIndexOrThrow_MIME_TYPE),
                    mediaType = mediaTypeContainer.mediaType,
                    isFileContentModified = false,
                    checksum = null,
                )
                if (debugFilterItem(item)) {
                    Logger.main().v(TAG, "Local scan item prepared: $item")
                    if (item.width == 0 || item.height == 0) {
                    }
                    linkedList.add(item)
                }
            } catch (t: Throwable) {
                // A row that fails to read is logged and skipped, and the loop moves on to the
                // next row.
                Logger.main().e(TAG, "Error occurred during processing item", t)
            }
        }
        linkedList
    }

    // Debug hook: currently accepts every item
    private fun debugFilterItem(item: LocalScanItem) = true

    // Debug hook: resets the dates and alters the size of an item
    private fun debugModifyItem(item: LocalScanItem) = with(item) {
        copy(
            takenAt = 0,
            addedAt = 0,
            modifiedAt = 0,
            size = size - 100
        )
    }

    /**
     * Stages run in a fixed order: convert, align, read files, store, publish. isDisposed is
     * checked between them so a cancelled scan does no further work and pushes no events. The
     * check after storing lets the database write stand but skips the time total and the events.
     */
    private fun readCursor(cursor: Cursor) {
        val items = convertRows(cursor, mediaTypeContainer)
        if (isDisposed) return
        val readyItems = attrAligner.alignAttrs(items)
        if (isDisposed) return
        val preparedItems = contentReader.readItemFiles(readyItems, mediaTypeContainer)
        if (isDisposed) return
        totalPhotosRead += preparedItems.size
        val timeBeforeInDbUpdate = System.currentTimeMillis()
        val updateTime = localScanDaoHelper.updateFilesFromLocal(preparedItems, db)
        val timeAfterInDbUpdate = System.currentTimeMillis()
        val overallTransactionTime = timeAfterInDbUpdate - timeBeforeInDbUpdate
        Logger.main().v(TAG, "#benchmark-local Items added so far: $totalPhotosRead; Items added now: ${preparedItems.size}")
        Logger.main().v(TAG, "#benchmark-local DB transaction took ${overallTransactionTime}; updatePhotos took $updateTime; transaction overhead time: ${overallTransactionTime - updateTime}")
        if (isDisposed) return
        totalDbUpdateTime += overallTransactionTime
        eventManager.pushEvent(InternalEvent.FirstMediaChunkReadEvent(true))
        // Copies the last published scan status and changes only the local part, so the other
        // fields keep their current values.
        val currentScanStatus = eventManager.currentEventSummary.scanStatusChangeEvent.value
        val newScanStatus = currentScanStatus.copy(localScanStatus = ScanStatus.Status.RUNNING)
        eventManager.pushEvent(InternalEvent.ScanStatusChangeEvent(newScanStatus))
    }

    override fun onComplete() {
        Logger.main().v(TAG, "#benchmark-local Total photos read: $totalPhotosRead")
        Logger.main().v(TAG, "#benchmark-local Total update photos in db took $totalDbUpdateTime")
    }

    /**
     * Keeps the failure for later inspection without rethrowing it.
     */
    override fun onError(e: Throwable) {
        Logger.main().e(TAG, "Error reading media repository", e)
        error = e
    }

    /**
     * Creates the helpers that need this observer, before any onNext.
     */
    public override fun onStart() {
        super.onStart()
        attrAligner = LocalPhotoAttrAligner(db, this)
        contentReader = LocalContentReader(context, this)
    }

    /**
     * Only cancellation and interruption exceptions are caught here. They mark the scan cancelled
     * and dispose this observer, which lets the page loop see a disposed emitter and stop. Any
     * other exception propagates out of onNext.
     */
    override fun onNext(cursor: Cursor) {
        try {
            readCursor(cursor)
        } catch (t: CancellationException) {
            wasCancelled = true
            error = t
            dispose()
        } catch (t: InterruptedException) {
            wasCancelled = true
            error = t
            dispose()
        } catch (t: InterruptedIOException) {
            wasCancelled = true
            error = t
            dispose()
        }

    }

    companion object {
        private const val TAG = "PhMediaRepoObserver"
    }
}
