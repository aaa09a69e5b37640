/*
 * Copies the content behind each upload's source Uri into a per-upload file under the local cache
 * root, so the uploader can later read it from local storage. start builds a supervisor scope on a
 * four-thread pool and relaunches streaming for every record still in CACHING status.
 * startStreaming detaches the Realm record, launches one job per destPath, and once the copy ends
 * re-queries the record on a single Realm thread to run finishStreaming. finishStreaming marks the
 * record PENDING and wakes the uploader after success or an ordinary failure; on cancellation it
 * deletes the partial file and releases the read permission. start must run before startStreaming,
 * because scope is lateinit.
 */
package com.evsatro.cloudikefiles.core.upload

import android.content.Intent
import android.net.Uri
import android.os.StatFs
import android.util.Base64
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.util.CryptoUtil
import com.evsatro.cloudikefiles.util.safeParentPath
import com.evsatro.cloudikelog.Logger
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class UploadCacheStreamer constructor(
    private val fileUploader: FileUploader
) {
    companion object {
        private const val TAG = "FsUpCacheStreamer"
        private const val UPLOAD_CACHE_DIR = "upload_cache"

        /**
         * 256 KiB per read; this also sets how often copyTo checks free space and cancellation.
         */
        private const val BUF_SIZE = 256 * 1024

        /**
         * Minimum free space to keep is the larger of this share of the volume and the absolute
         * amount below.
         */
        private const val FREE_SPACE_LIMIT_PERCENTS = 10f // 10%
        private const val FREE_SPACE_LIMIT_ABSOLUTE: Long = 2L * 1024 * 1024 * 1024 // 2GB

        /**
         * Hashes destPath with MD5 and Base64-encodes it URL-safe without wrapping, so the
         * directory name has no slash; the file name is destPath's last segment, and the same
         * destPath always maps to the same cache file.
         */
        fun getDestCachePath(model: FileUploadModel): String {
            val md5 = CryptoUtil.digest(model.destPath.toByteArray(), "MD5")
            val dirName = Base64.encodeToString(md5, Base64.NO_WRAP or Base64.URL_SAFE)
            val cacheDir = FileManager.cache.getLocalRootDirPath() + UPLOAD_CACHE_DIR
            val itemDir = File(cacheDir, dirName)
            val filename = File(model.destPath).name
            return File(itemDir, filename).absolutePath
        }

        /**
         * Computed on every access with StatFs on the cache root, giving total and available bytes
         * of that volume.
         */
        val availableSpaceInfo: FreeSpaceInfo
            get() {
                val localRoot = FileManager.cache.getLocalRootDirPath()
                val stat = StatFs(localRoot)
                val total = stat.totalBytes
                val free = stat.availableBytes
                return FreeSpaceInfo(total, free)
            }

        data class FreeSpaceInfo(val total: Long, val available: Long)
    }

    /**
     * Reassigned by each start call and read from pool threads in copyTo.
     */
    @Volatile
    private lateinit var scope: CoroutineScope
    private val streamerDispatcher =
        Executors.newFixedThreadPool(4).asCoroutineDispatcher()
    /**
     * Entries for finished jobs stay until replaced, cancelled or cleared by stop, so
     * startStreaming checks isActive rather than mere presence.
     */
    private val streamJobs = mutableMapOf<
            String, // destPath
            Job
            >()
    /**
     * A single thread, so each Realm instance opened in withRealm is used and closed on the thread
     * that opened it.
     */
    private val realmDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // Public API

    fun start() {
        Logger.main().i(TAG, "Starting streaming all model in 'caching' state")
        scope = CoroutineScope(
            CoroutineName("FsUploadStreamer") + streamerDispatcher + SupervisorJob()
        )
        scope.launch {
            withRealm { realm ->
                realm.executeTransaction {
                    it.where(FileUploadModel::class.java).apply {
                        and()
                        equalTo("status", FileUploadModel.Status.CACHING.name)
                    }.findAll().forEach { model ->
                        model.cachePath = getDestCachePath(model)
                        startStreaming(model)
                    }
                }
            }
        }
    }

    fun startStreaming(uploadModel: FileUploadModel) {
        Logger.main().v(TAG, "Start streaming $uploadModel")
        // Once stop has cancelled the scope, new requests are dropped without error.
        if (!scope.isActive) return

        require(uploadModel.isManaged)
        // A detached copy lets streamFile read fields on pool threads, away from the
        // thread-confined Realm instance.
        val model = uploadModel.realm.copyFromRealm(uploadModel)

        streamJobs[model.destPath]?.let {
            if (it.isActive) {
                Logger.main().w(TAG, "Model is already being streamed: $uploadModel")
                return
            }
        }

        // Exceptions are caught rather than propagated so the finishing step always runs; a
        // CancellationException thrown by yield lands here too and selects the cancelled branch,
        // while NonCancellable lets the Realm update complete in a cancelled job.
        streamJobs[model.destPath] = scope.launch {
            var exception: Exception? = null
            try {
                streamFile(model)
            } catch (e: Exception) {
                exception = e
            }
            withContext(NonCancellable) { withRealm { realm ->
                val queryModel =
                    realm.where(FileUploadModel::class.java).apply {
                        // Looked up again by destPath because the model held here is unmanaged; if
                        // the record has been deleted meanwhile, only an error is logged.
                        equalTo("destPath", model.destPath)
                    }.findFirst()
                if (queryModel != null) {
                    finishStreaming(queryModel, exception)
                } else Logger.main().e(TAG, "Model not found: '${model.destPath}'")
            } }
        }
    }

    fun cancelStreaming(uploadModel: FileUploadModel) {
        // Cancelling makes the next yield in copyTo throw, which leads to cleanup in
        // finishStreaming; the map entry is dropped at once.
        streamJobs[uploadModel.destPath]?.cancel()
        streamJobs.remove(uploadModel.destPath)
    }

    fun stop(): Completable {
        return if (::scope.isInitialized) {
            Logger.main().i(TAG, "Stopping all streaming")
            scope.cancel()
            streamJobs.clear()
            // Cancellation is cooperative, so this completes after one second to give running jobs
            // time to reach their cleanup; it does not wait for them.
            Completable.timer(1000, TimeUnit.MILLISECONDS, Schedulers.computation())
        } else {
            Logger.main().i(TAG, "Streamer not initialized - skipping shutdown")
            Completable.complete()
        }
    }

    // Internal logic

    private fun finishStreaming(model: FileUploadModel, exception: Exception?) {
        Logger.main().v(TAG, "Finishing streaming $model, exception: $exception")

        require(model.isManaged)
        // Runs on the Realm thread supplied by withRealm; the parent directory delete succeeds
        // only if it is empty.
        model.realm.executeTransaction {
            if (exception != null) {
                model.cachePath?.let {
                    File(it).delete() // remove file
                    File(it.safeParentPath()).delete() // and directory if empty
                    model.cachePath = null
                }
                // On cancellation the status is left unchanged and the upload is not retried.
                if (exception is CancellationException) {
                    releasePersistableUriPermission(model)
                } else {
                    // exception while streaming - try again
                    model.status = FileUploadModel.Status.PENDING.name
                    // An ordinary failure, including low storage, puts the record back to PENDING
                    // with no cache path.
                    fileUploader.startUploader()
                }
            } else {
                // uri permission is no longer needed
                releasePersistableUriPermission(model)
                // is everything OK - start uploading from the local cache
                model.status = FileUploadModel.Status.PENDING.name
                fileUploader.startUploader()
            }
        }
    }

    /**
     * A SecurityException, for example when no persisted grant exists, is logged and ignored.
     */
    private fun releasePersistableUriPermission(model: FileUploadModel) {
        model.sourceUri?.let {
            try {
                FileManager.context.contentResolver.releasePersistableUriPermission(
                    Uri.parse(it),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                Logger.main().v(TAG, "Persistable uri permission released for model $model")
            } catch (e: SecurityException) {
                Logger.main().w(
                    TAG,
                    "Error releasing persistable permission for $model",
                    e
                )
            }
        }
    }

    private suspend fun streamFile(model: FileUploadModel) {
        Logger.main().v(TAG, "Streaming file ${model.cachePath}")
        require(!model.isManaged) { "Expected unmanaged upload model" }
        requireNotNull(model.sourceUri) { "Source Uri is null" }
        requireNotNull(model.cachePath) { "Cache path is null" }
        // The mkdirs result is ignored; if the directory cannot be made, FileOutputStream fails
        // and the failure path runs.
        File(model.cachePath!!).parentFile?.mkdirs()
        try {
            // A null stream from openInputStream becomes a FileNotFoundException, so it takes the
            // same failure path.
            FileManager.context.contentResolver.openInputStream(
                Uri.parse(model.sourceUri)
            )?.use { input ->
                FileOutputStream(model.cachePath).use { out ->
                    copyTo(input, out, BUF_SIZE)
                }
            } ?: throw FileNotFoundException("Can't get stream for '${model.sourceUri}'")
            Logger.main().v(TAG, "Streaming file complete ${model.cachePath}")
        } catch (e: Exception) {
            // The partial file is removed here as well as in finishStreaming, and the exception is
            // rethrown so the caller sees the failure.
            Logger.main().e(TAG, "Error streaming file ${model.cachePath}", e)
            //  remove file
            File(model.cachePath!!).delete()
            //  and directory if empty
            File(model.cachePath!!.safeParentPath()).delete()
            // propagate exception
            throw e
        }
    }

    // Utils

    private suspend fun copyTo(
        input: InputStream,
        output: OutputStream,
        bufferSize: Int = DEFAULT_BUFFER_SIZE
    ): Long {
        // With the scope already cancelled, nothing is copied and 0 is returned without throwing.
        if (!scope.isActive) {
            Logger.main().w(TAG, "Scope is not active")
            return 0
        }
        var bytesCopied: Long = 0
        val buffer = ByteArray(bufferSize)
        var bytes = input.read(buffer)
        while (bytes >= 0) {
            // yield throws CancellationException once the job is cancelled, stopping the copy
            // between chunks.
            yield() // ensures that the current job is not cancelled
            // Checked before each write, so a chunk that would cross the limit is never written.
            checkEnoughSpace(bytes.toLong())
            output.write(buffer, 0, bytes)
            bytesCopied += bytes
            bytes = input.read(buffer)
        }
        return bytesCopied
    }

    /**
     * The limit is max(10% of total, 2 GiB): a 64 GiB volume gives about 6.4 GiB, while a 16 GiB
     * volume gives 1.6 GiB, which is raised to 2 GiB. It throws when available minus the chunk
     * reaches the limit or falls below it.
     */
    private fun checkEnoughSpace(bytesToWrite: Long) {
        val freeSpaceInfo = availableSpaceInfo
        val free = freeSpaceInfo.available - bytesToWrite
        val limit =
            (freeSpaceInfo.total * (FREE_SPACE_LIMIT_PERCENTS / 100)).toLong()
                .coerceAtLeast(FREE_SPACE_LIMIT_ABSOLUTE)
        if (free <= limit) {
            val nf: NumberFormat = DecimalFormat(",###")
            throw IOException(
                "Local storage space is low! " +
                        "Remaining: ${nf.format(free)}; " +
                        "Min: ${nf.format(limit)}; " +
                        "Free: ${nf.format(freeSpaceInfo.available)}; " +
                        "Total: ${nf.format(freeSpaceInfo.total)}"
            )
        }
    }

    /**
     * The Realm instance is closed when block returns, so no managed object may escape the block.
     */
    private suspend fun <T> withRealm(block: (Realm) -> T): T {
        return withContext(realmDispatcher) {
            FileManager.manager.realmInstance.use(block)
        }
    }
}
