/*
 * Scans the device's MediaStore for media folders (buckets) as an RxJava Completable source and
 * stores the result in the local database. subscribe keeps the emitter in a field, then for each
 * LocalMediaTypeContainer entry calls scanBuckets, which picks a query path from both the device
 * SDK and the app's targetSdkVersion. Every path turns cursor rows into BucketEntity objects
 * through createBucketFromCursor and checks the shared emitter for disposal while reading. The
 * merged results are synced in one database transaction through BucketDaoHelper, after which the
 * Completable completes; any thrown error goes to tryOnError.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.ContentResolver
import android.database.Cursor
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.Q
import android.os.Build.VERSION_CODES.R
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.provider.MediaStore

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

import java.io.File

class BucketScanOnSubs : CompletableOnSubscribe {

    companion object {
        private const val TAG = "PhBucketScabOnSubs"

        private const val ROOT_FOLDER_NAME = "/"
        /**
         * Absolute path of the public DCIM folder, read once when the companion is set up; buckets
         * under it start enabled.
         */
        private val STANDARD_CAMERA_PATH =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
        private const val CAMERA_PATH_SUFFIX = "/DCIM/"
        /**
         * Rows per page in the paged query used by scanBuckets29.
         */
        private const val QUERY_PAGE_SIZE = 100
    }

    /**
     * Set by subscribe before any scan runs; the scan methods read it to stop early and to
     * register query cancellation, so they must not run before subscribe.
     */
    private lateinit var emitter: CompletableEmitter

    /**
     * Counts occurrences of delimiter, ignoring those at the very end: "/storage/emulated/0/a.jpg"
     * split on "/0" gives two parts, so 1, while "/storage/emulated/0" leaves one non-empty part,
     * so 0.
     */
    private fun countMatches(input: String, delimiter: String): Int {
        val parts = input.split(delimiter)
        val countEntry = parts.dropLastWhile { it.isEmpty() }.size
        return countEntry - 1
    }

    private fun createBucketFromCursor(
        cursor: Cursor,
        colBucketId: Int,
        colBucketName: Int,
        colPath: Int
    ): BucketEntity {
        val bucketId = cursor.getString(colBucketId)
        // A missing display name is treated as the root folder.
        val bucketName: String = cursor.getString(colBucketName) ?: ROOT_FOLDER_NAME
        val sampleItemPath = cursor.getString(colPath)

        Logger.main().v(
            TAG,
            "Bucket found. id: '${bucketId}', name: '${bucketName}', path: '${sampleItemPath}'"
        )

        // Folder path is the sample file path without its last segment, e.g.
        // "/storage/emulated/0/DCIM/Camera/a.jpg" gives "/storage/emulated/0/DCIM/Camera".
        val bucketPath = sampleItemPath.substringBeforeLast(File.separator)

        // True when "/0" occurs exactly once in the sample path, not counting a trailing one.
        val placeInRoot = countMatches(sampleItemPath, "/0") == 1

        // A folder named "0" becomes the root name only with a single "/0";
        // "/storage/emulated/0/0/a.jpg" splits into three parts, counts 2, and keeps the name "0".
        val name = if (bucketName == "0" && placeInRoot) ROOT_FOLDER_NAME else bucketName
        // New buckets start enabled only for camera folders: under the public DCIM folder, or with
        // "/DCIM/" anywhere inside the folder path.
        val isCamera = bucketPath.startsWith(STANDARD_CAMERA_PATH) || bucketPath.contains(
            CAMERA_PATH_SUFFIX
        )
        val bucket = BucketEntity(
            bucketId = bucketId,
            path = bucketPath,
            name = name,
            isEnabled = isCamera
        )

        return bucket
    }

    /**
     * Returns true for every bucket, so the filter checks in the scan loops never skip a row.
     */
    private fun debugFilterBucket(bucket: BucketEntity): Boolean {
        return true
    }

    /**
     * Used by the paged scan, whose rows are not grouped: the first row seen for a bucket id
     * creates the bucket, and later rows with that id are skipped, so the map keeps one entry per
     * id across all pages.
     */
    private fun extractAndStoreBuckets(cursor: Cursor, bucketMap: MutableMap<String, BucketEntity>) {
        val colBucketId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_ID)
        val colBucketName =
            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
        val colPath = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)

        while (cursor.moveToNext()) {
            // A failure on one row is logged and the loop goes on with the next row.
            try {
                val bucketId = cursor.getString(colBucketId)
                if (bucketId !in bucketMap) {
                    // Bucket entity not found, create a new one
                    val bucket = createBucketFromCursor(cursor, colBucketId, colBucketName, colPath)
                    if (!debugFilterBucket(bucket)) {
                        continue
                    }
                    bucketMap[bucketId] = bucket
                    Logger.main().v(TAG, "Bucket entity collected: $bucket")
                    // Disposal is checked only after a new bucket is added, so rows of already
                    // known buckets are passed over without this check.
                    if (emitter.isDisposed) {
                        break
                    }
                }
            } catch (e: Exception) {
                Logger.main().e(TAG, "Error processing bucket", e)
            }
        }
    }

    /**
     * Both the device SDK and the target SDK must reach a level before its path is used; e.g. an
     * Android 11 device with a target of 29 takes the Android 10 path.
     */
    private fun scanBuckets(mediaType: LocalMediaTypeContainer): List<BucketEntity> {
        val targetApiLevel = PhotoManager.context.applicationInfo.targetSdkVersion
        Logger.main().v(TAG, "Device API level $SDK_INT; targetSdkVersion: $targetApiLevel")
        return if (SDK_INT >= R && targetApiLevel >= R) {
            Logger.main().v(TAG, "Use Android 11+ approach")
            scanBuckets30(mediaType)
        } else if (SDK_INT >= Q && targetApiLevel >= Q) {
            Logger.main().v(TAG, "Use Android 10 approach")
            scanBuckets29(mediaType)
        } else {
            Logger.main().v(TAG, "Use Android old approach")
            scanBucketsOld(mediaType)
        }
    }

    /**
     * Pages through every matching file row by appending LIMIT and OFFSET to the sort order. With
     * 250 rows, pages of 100, 100 and 50 rows are read, offset reaches 250, and the fourth query
     * returns no rows, which ends the loop.
     */
    private fun scanBuckets29(mediaType: LocalMediaTypeContainer): List<BucketEntity> {
        Logger.main().i(TAG, "Scanning buckets for mediaType: $mediaType")
        val bucketMap: MutableMap<String, BucketEntity> = mutableMapOf()
        val cancellationSignal = CancellationSignal()
        // setCancellable replaces any earlier cancellable on this emitter, so disposal cancels the
        // query of the media type being scanned now.
        emitter.setCancellable { cancellationSignal.cancel() }

        val projection = arrayOf(
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA
        )
        val sortOrder = MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME

        // Offset advances by the number of rows read, not by the number of buckets
        var offset = 0
        do {
            val paginationArg =
                " LIMIT $QUERY_PAGE_SIZE OFFSET $offset"

            // hasMore is false for a null cursor, an empty page or a disposed emitter; otherwise
            // the page is consumed and the offset moves on.
            val hasMore = PhotoManager.context.contentResolver.query(
                mediaType.mediaUri,
                projection,
                null,
                null,
                "$sortOrder$paginationArg",
                cancellationSignal
            )?.use { cursor ->
                if (cursor.count <= 0) {
                    Logger.main().v(TAG, "No more items found of type $mediaType")
                    return@use false
                }

                if (emitter.isDisposed) {
                    Logger.main().i(TAG, "Fetching items cancelled")
                    return@use false
                }

                extractAndStoreBuckets(cursor, bucketMap)
                offset += cursor.count
                true
            } ?: false

            if (!hasMore) {
                break
            }
            // Checked again after the cursor is closed, since extractAndStoreBuckets may stop
            // partway through a page on disposal.
            if (emitter.isDisposed) {
                Logger.main().i(TAG, "Fetching items cancelled")
                break
            }
        } while (true)

        return bucketMap.values.toList()
    }

    /**
     * Asks the provider to group rows by bucket id through QUERY_ARG_SQL_GROUP_BY, so each row
     * already stands for one bucket and no de-duplication map is needed.
     */
    private fun scanBuckets30(mediaType: LocalMediaTypeContainer): List<BucketEntity> {
        Logger.main().i(TAG, "Scanning buckets for mediaType: $mediaType")
        val cancellationSignal = CancellationSignal()
        emitter.setCancellable { cancellationSignal.cancel() }

        val projection = arrayOf(
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA
        )
        val queryArgs = Bundle()
        queryArgs.putString(
            ContentResolver.QUERY_ARG_SQL_GROUP_BY,
            MediaStore.Files.FileColumns.BUCKET_ID
        )
        queryArgs.putString(
            ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        )

        val bucketList = mutableListOf<BucketEntity>()
        // A null cursor yields an empty list rather than an error.
        PhotoManager.context.contentResolver.query(
            mediaType.mediaUri,
            projection,
            queryArgs,
            cancellationSignal
        )?.use { cursor ->
            Logger.main().v(TAG, "Cursor has ${cursor.count} entries")

            val colBucketId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_ID)
            val colBucketName =
                cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
            val colPath = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)

            while (cursor.moveToNext()) {
                val bucket = createBucketFromCursor(cursor, colBucketId, colBucketName, colPath)
                if (!debugFilterBucket(bucket)) {
                    continue
                }
                bucketList.add(bucket)
                Logger.main().v(TAG, "Bucket entity collected: $bucket")
                if (emitter.isDisposed) {
                    Logger.main().i(TAG, "Collecting buckets cancelled")
                    break
                }
            }
        }
        return bucketList
    }

    /**
     * The query call used here takes no group-by argument, so grouping is written into the
     * selection string instead.
     */
    private fun scanBucketsOld(mediaType: LocalMediaTypeContainer): List<BucketEntity> {
        Logger.main().i(TAG, "Scanning buckets for mediaType: $mediaType")
        val cancellationSignal = CancellationSignal()
        emitter.setCancellable { cancellationSignal.cancel() }

        val projection = arrayOf(
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA
        )

        val bucketList = mutableListOf<BucketEntity>()
        // Once the provider wraps the selection in parentheses it reads WHERE (1) GROUP BY 1,(2),
        // which groups rows by the first projected column, the bucket id.
        PhotoManager.context.contentResolver.query(
            mediaType.mediaUri,
            projection,
            "1) GROUP BY 1,(2",
            null,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            cancellationSignal
        )?.use { cursor ->
            Logger.main().v(TAG, "Cursor has ${cursor.count} entries")

            val colBucketId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_ID)
            val colBucketName =
                cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
            val colPath = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)

            while (cursor.moveToNext()) {
                val bucket = createBucketFromCursor(cursor, colBucketId, colBucketName, colPath)
                if (!debugFilterBucket(bucket)) {
                    continue
                }
                bucketList.add(bucket)
                Logger.main().v(TAG, "Bucket entity collected: $bucket")
                if (emitter.isDisposed) {
                    Logger.main().i(TAG, "Collecting buckets cancelled")
                    break
                }
            }
        }
        return bucketList
    }

    override fun subscribe(emitter: CompletableEmitter) {
        // Collects buckets from every media type before any database write.
        val foundBuckets = mutableSetOf<BucketEntity>()
        Logger.main()
            .i(TAG, "Start reading buckets on thread ${Thread.currentThread().name}");
        // Must be stored before scanning, since the scan methods read this field.
        this.emitter = emitter
        Logger.main().v(TAG, "Standard path to camera folder: '${STANDARD_CAMERA_PATH}'")
        Logger.main().v(TAG, "Camera path suffix: '${CAMERA_PATH_SUFFIX}'")
        try {
            val startTime = System.currentTimeMillis()
            for (mediaType in LocalMediaTypeContainer.entries) {
                val buckets = scanBuckets(mediaType)
                foundBuckets.addAll(buckets)

                if (emitter.isDisposed) {
                    Logger.main().i(TAG, "Fetching cancelled")
                    // On disposal the method returns without writing to the database and without
                    // completing.
                    return
                }
            }
            Logger.main().v(TAG, "Found buckets: $foundBuckets")
            val db = PhotoManager.database(false)
            // The whole sync runs in one transaction, so a failure cannot leave every bucket
            // flagged missing or half deleted.
            db.runInTransaction(
                Runnable { foundBuckets.updateBucketsInDatabase(db) }
            )
            val scanDuration = System.currentTimeMillis() - startTime
            Logger.main().v(TAG, "Buckets scan took: $scanDuration")

            emitter.onComplete()
        } catch (e: Throwable) {
            // Scan and database errors are delivered with tryOnError, which does nothing once the
            // subscriber has disposed.
            emitter.tryOnError(e)
        } finally {
            Logger.main().i(TAG, "Finished reading buckets")
        }
    }

    /**
     * Passes the merged set to the helper as a list, inside the caller's transaction.
     */
    private fun Set<BucketEntity>.updateBucketsInDatabase(
        db: PhotoDatabase
    ) {
        BucketDaoHelper.updateBucketsFromLocal(this.toList(), db.bucketDao())
    }

}
