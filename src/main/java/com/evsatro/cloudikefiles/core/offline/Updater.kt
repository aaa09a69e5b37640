/*
 * Works through a queue of offline-sync records stored in Realm, one record at a time, on whatever
 * thread calls run. Each pass claims the oldest pending record by switching it to an in-progress
 * status. It then deletes, downloads, uploads or resolves a conflict for that record, and writes
 * back AVAILABLE with the server version or an error status. Transfers are handed to the shared
 * downloader and uploader, and the updater blocks on a latch until a subscription on a separate
 * looper thread reports the outcome. Server metadata is read through a helper that retries with
 * growing delays, and cancel can stop the work from another thread.
 */
package com.evsatro.cloudikefiles.core.offline

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import android.os.HandlerThread

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.cloudikefiles.rest.EvsatroService
import com.evsatro.cloudikefiles.util.safeParentPath
import com.evsatro.cloudikefiles.util.safePathEnd
import com.evsatro.cloudikelog.Logger

import io.reactivex.internal.operators.single.SingleObserveOn
import io.reactivex.internal.operators.single.SingleUnsubscribeOn
import io.realm.Realm

import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.HttpException

import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED

/**
 * Runnable that drains the queue once; cancel can only interrupt the worker if thread has been
 * assigned, otherwise it just sets the flag.
 */
class Updater : Runnable {

    /**
     * Reads FileManager.manager on every access instead of caching it.
     */
    private val mgr: FileManager get() = FileManager.manager
    /**
     * Assigned only in run, so every method that touches it must run after run has opened it and
     * on that same thread, since Realm instances are thread-confined.
     */
    private lateinit var realm: Realm
    /**
     * Built on first use from the manager's builder, with body-level logging sent to the verbose
     * log.
     */
    private val httpClient by lazy {
        val builder = mgr.httpClientBuilder
        val logInterceptor = HttpLoggingInterceptor { m -> Logger.main().v(TAG, m) }
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
        builder.addInterceptor(logInterceptor)
        builder.build()
    }
    /**
     * Its first use also triggers creation of httpClient, because the Retrofit builder is given
     * that client.
     */
    private val evsatroService by lazy {
        val apiBuilder = mgr.retrofitBuilder
        apiBuilder.client(httpClient)
        apiBuilder.build().create(EvsatroService::class.java)
    }
    /**
     * Managed record being processed; set by updateFiles before updateFile, then read by every
     * handler and status writer.
     */
    private lateinit var currentFile: FileOfflineModel

    private val isCancelled = AtomicBoolean(false)

    fun cancel() {
        isCancelled.set(true)
        thread?.interrupt()
    }

    /**
     * isInterrupted does not clear the interrupt flag, so once cancel interrupts the worker this
     * stays true; with thread null only the flag counts.
     */
    internal fun isCancelled() = isCancelled.get() || thread?.isInterrupted == true

    /**
     * Returns the oldest record waiting for work and claims it in the same transaction, or null
     * when none is pending. For example, the earliest-queued UPLOAD_REQUIRED row comes back
     * already set to UPLOADING.
     */
    private fun acquireNextPendingFile(): FileOfflineModel? {
        Logger.main().v(TAG, "Acquiring next pending file")
        // Pulls in commits made by other threads so that newly queued records are visible to the
        // query.
        realm.refresh()
        var updFile: FileOfflineModel? = null
        realm.executeTransaction { t ->
            val query = t.where(FileOfflineModel::class.java)
            query.`in`(
                "status",
                arrayOf(
                    FileOfflineModel.Status.UPLOAD_REQUIRED.name,
                    FileOfflineModel.Status.DOWNLOAD_REQUIRED.name,
                    FileOfflineModel.Status.DELETE_REQUIRED.name,
                    FileOfflineModel.Status.CONFLICT_DETECTED.name,
                )
            )
            // Ascending order by queue time, so findFirst picks the record waiting longest.
            query.sort(FileOfflineModel.FIELD_QUEUED_AT)
            updFile = query.findFirst()
            updFile?.let { file ->
                file.status = when (file.status) {
                    FileOfflineModel.Status.UPLOAD_REQUIRED.name -> FileOfflineModel.Status.UPLOADING.name
                    FileOfflineModel.Status.DOWNLOAD_REQUIRED.name -> FileOfflineModel.Status.DOWNLOADING.name
                    FileOfflineModel.Status.DELETE_REQUIRED.name -> FileOfflineModel.Status.DELETING.name
                    FileOfflineModel.Status.CONFLICT_DETECTED.name -> FileOfflineModel.Status.RESOLVING_CONFLICT.name
                    else -> throw IllegalStateException("Unsupported pending status ${file.status}")
                }
                Logger.main().v(TAG, "File status changed: $file")
            }
        }
        // The result is a managed object and stays usable only while realm is open on this thread.
        return updFile
    }

    /**
     * Loops until nothing is pending or a cancel is seen. A 401 stops the whole run, while any
     * other HttpException just moves on to the next record. Exceptions of other types leave
     * through the finally and end run.
     */
    private fun updateFiles() {
        Logger.main().i(TAG, "File Sync Updater started")
        try {
            while (true) {
                // Checked only between records, so a cancel that arrives mid-record lets that
                // record's handler unwind first.
                if (isCancelled()) return
                val file = acquireNextPendingFile() ?: break
                currentFile = file
                try {
                    updateFile()
                } catch (e: HttpException) {
                    if (e.code() == HTTP_UNAUTHORIZED) {
                        Logger.main().e(TAG, "Unauthorized caught for file '$currentFile'; breaking the loop")
                        return
                    }
                }
            }
        } finally {
            Logger.main().v(TAG, if (isCancelled()) "Updater cancelled/interrupted" else "All files processed")
            Logger.main().i(TAG, "File Sync Updater finished")
        }
    }

    /**
     * Dispatches on the in-progress status set by acquireNextPendingFile; any other status does
     * nothing.
     */
    private fun updateFile() {
        when (currentFile.status) {
            FileOfflineModel.Status.DOWNLOADING.name -> downloadFile()
            FileOfflineModel.Status.UPLOADING.name -> uploadFile()
            FileOfflineModel.Status.DELETING.name -> deleteFile()
            FileOfflineModel.Status.RESOLVING_CONFLICT.name -> resolveConflict()
        }
    }

    /**
     * Fetches server metadata through the retry helper and stores its version together with the
     * local file's modification time. File.lastModified returns 0 if the local file is missing.
     */
    private fun actualizeOfflineModel() {
        val resp = executeSingleWithRetry(evsatroService.getFile(mgr.token, currentFile.remotePath, false))
        Logger.main().v(TAG, resp.toString())
        val localFile = File(currentFile.localPath)
        updateFileStatusAvailable(resp.version, localFile.lastModified())
    }

    /**
     * Does nothing after a cancel or once the record is no longer valid, so a cancelled record
     * keeps its in-progress status.
     */
    private fun updateFileStatusAvailable(newVersion: Long, newTimestamp: Long) {
        if (isCancelled()) return
        if (!currentFile.isValid()) return
        realm.executeTransaction {
            currentFile.status = FileOfflineModel.Status.AVAILABLE.name
            currentFile.version = newVersion
            currentFile.timestamp = newTimestamp

            Logger.main().v(TAG, "File model changed: $currentFile")
        }
    }

    /**
     * Chooses SYNC_ERROR while a local copy still exists and FATAL_SYNC_ERROR otherwise. Existence
     * is checked before opening the transaction.
     */
    private fun updateFileStatusError() {
        if (isCancelled()) return
        if (!currentFile.isValid()) return
        val curFileExists = File(currentFile.localPath).exists()
        realm.executeTransaction {
            currentFile.status = if (curFileExists)
                FileOfflineModel.Status.SYNC_ERROR.name else FileOfflineModel.Status.FATAL_SYNC_ERROR.name
        }
    }

    /**
     * Removes the local file, then tries the parent directory. File.delete fails on a non-empty
     * directory, so the parent goes only if it is now empty. The return values are ignored.
     */
    private fun deleteFile() {
        Logger.main().v(TAG, "Starting delete file $currentFile")
        val localPath = currentFile.localPath
        val pathToRemove = File(localPath)
        pathToRemove.delete()
        pathToRemove.safeParentPath().delete()
        // Captured before deleteFromRealm, because reading fields of a deleted Realm object
        // throws.
        val curFileLocalPath = currentFile.localPath
        realm.executeTransaction { currentFile.deleteFromRealm() }
        Logger.main().v(TAG, "Finished delete file $curFileLocalPath")
    }

    /**
     * Queues the download and waits for its outcome. The local watcher is off for this path until
     * the finally block turns it back on, whatever the result.
     */
    private fun downloadFile() {
        Logger.main().v(TAG, "Starting download file $currentFile")
        // Make parent directories if needed
        currentFile.localPath.let {
            val localFileTmp = File(it)
            localFileTmp.safeParentPath().mkdirs()
        }
        val fileWatcher = FileManager.offline.localFileWatcher
        fileWatcher.toggleObserver(currentFile.localPath, active = false)
        // needScan is passed as false for this enqueue.
        FileManager.downloader.enqueueFile(currentFile.remotePath, currentFile.localPath, null, needScan = false)

        // Released exactly once, by whichever callback fires; the worker thread blocks on it
        // below.
        val listenerLatch = CountDownLatch(1)
        val errorRef = AtomicReference<Throwable>()
        var dlRes: DownloadItemOnSubs.Result = DownloadItemOnSubs.Result.UNKNOWN
        // Unmanaged copy for the callbacks, which run on listenerThread, where the managed
        // currentFile may not be read.
        val targetFile = realm.copyFromRealm(currentFile)
        val subs =
            Single.create(DownloadItemOnSubs(currentFile.remotePath))
                .subscribeOn(AndroidSchedulers.from(listenerThread.looper))
                .unsubscribeOn(AndroidSchedulers.from(listenerThread.looper))
                .observeOn(AndroidSchedulers.from(listenerThread.looper))
                .subscribe(
                    { result -> dlRes = result; Logger.main().v(TAG, "Download $dlRes for: remPath: ${targetFile.remotePath}; localPath: ${targetFile.localPath}"); listenerLatch.countDown() },
                    { err -> Logger.main().e(TAG, "Download error detected for: remPath: ${targetFile.remotePath}; localPath: ${targetFile.localPath}", err); errorRef.set(err); listenerLatch.countDown() },
                )
        try {
            // Interruptible: cancel's interrupt raises InterruptedException here, which the
            // generic catch handles.
            listenerLatch.await()
            // SUCCEEDED refreshes the record to AVAILABLE. CANCELLED leaves the record untouched.
            // Any other result or an error marks an error and cancels the download.
            if (dlRes == DownloadItemOnSubs.Result.SUCCEEDED && errorRef.get() == null) {
                actualizeOfflineModel()
                Logger.main().v(TAG, "Finished download file $currentFile")
            } else if (dlRes == DownloadItemOnSubs.Result.CANCELLED && errorRef.get() == null) {
                Logger.main().v(TAG, "Download file was cancelled: $currentFile")
            } else {
                Logger.main().e(TAG, "Error during download $currentFile", errorRef.get())
                updateFileStatusError()
                FileManager.downloader.cancelFile(currentFile.remotePath)
                errorRef.get()?.let { e ->
                    if (e is HttpException && e.code() == HTTP_UNAUTHORIZED) {
                        // This throw lands in the HttpException catch below, which marks the error
                        // and cancels again before passing the 401 on to updateFiles.
                        throw e
                    }
                }
            }
        } catch (e: HttpException) {
            Logger.main().e(TAG, "HttpException ${e.code()} during download $currentFile", e)
            updateFileStatusError()
            FileManager.downloader.cancelFile(currentFile.remotePath)
            if (e.code() == HTTP_UNAUTHORIZED) {
                throw e
            }
        } catch (e: Exception) {
            // Restores the interrupt flag so isCancelled reports true. That makes
            // updateFileStatusError return early, and the loop then stops.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            Logger.main().e(TAG, "Exception caught during download $currentFile", e)
            updateFileStatusError()
            FileManager.downloader.cancelFile(currentFile.remotePath)
        } finally {
            // Always runs, so the subscription is disposed and the watcher re-enabled even when a
            // 401 is propagating.
            subs.dispose()
            FileManager.offline.localFileWatcher.toggleObserver(currentFile.localPath, active = true)
        }
    }

    /**
     * Mirrors downloadFile, but detaches the remote watcher for the path while uploading into
     * remoteDir with overwrite. There is no CANCELLED branch here, so any result other than
     * SUCCEEDED counts as an error.
     */
    private fun uploadFile() {
        Logger.main().v(TAG, "Starting upload file $currentFile")
        val fileWatcher = FileManager.offline.remoteFileWatcher
        fileWatcher.removeObserver(currentFile.remotePath)
        FileManager.uploader.enqueueFile(currentFile.localPath, currentFile.remoteDir, FileUploader.OverwriteMode.OVERWRITE)

        val listenerLatch = CountDownLatch(1)
        val errorRef = AtomicReference<Throwable>()
        var ulRes: UploadItemOnSubs.Result = UploadItemOnSubs.Result.UNKNOWN
        val targetFile = realm.copyFromRealm(currentFile)
        val subs =
            Single.create(UploadItemOnSubs(currentFile.remotePath))
                .subscribeOn(AndroidSchedulers.from(listenerThread.looper))
                .unsubscribeOn(AndroidSchedulers.from(listenerThread.looper))
                .observeOn(AndroidSchedulers.from(listenerThread.looper))
                .subscribe(
                    { result -> ulRes = result; Logger.main().v(TAG, "Upload $ulRes for: remPath: ${targetFile.remotePath}; localPath: ${targetFile.localPath}"); listenerLatch.countDown() },
                    { err -> Logger.main().e(TAG, "Upload error detected for: remPath: ${targetFile.remotePath}; localPath: ${targetFile.localPath}", err); errorRef.set(err); listenerLatch.countDown() },
                )
        try {
            listenerLatch.await()
            if (ulRes == UploadItemOnSubs.Result.SUCCEEDED && errorRef.get() == null) {
                actualizeOfflineModel()
                Logger.main().v(TAG, "Finished upload file $currentFile")
            } else {
                Logger.main().e(TAG, "Error during upload $currentFile", errorRef.get())
                updateFileStatusError()
                FileManager.uploader.cancelFile(currentFile.remotePath)
                errorRef.get()?.let { e ->
                    if (e is HttpException && e.code() == HTTP_UNAUTHORIZED) {
                        throw e
                    }
                }
            }
        } catch (e: HttpException) {
            Logger.main().e(TAG, "HttpException ${e.code()} during upload $currentFile", e)
            updateFileStatusError()
            FileManager.uploader.cancelFile(currentFile.remotePath)
            if (e.code() == HTTP_UNAUTHORIZED) {
                throw e
            }
        } catch (e: Exception) {
            if (e is InterruptedException) Thread.currentThread().interrupt()
            Logger.main().e(TAG, "Exception caught during upload $currentFile", e)
            updateFileStatusError()
            FileManager.uploader.cancelFile(currentFile.remotePath)
        } finally {
            subs.dispose()
            FileManager.offline.remoteFileWatcher.addObserver(currentFile.remotePath)
        }
    }

    /**
     * Moves the local copy aside, uploads it under a new name in the same remote dir, then
     * re-downloads the server version to the original path. For example, notes.txt at millis 123
     * becomes notes_conflict_123.txt; a name without an extension gets no trailing dot.
     */
    private fun resolveConflict() {
        Logger.main().v(TAG, "Starting conflict resolving for file $currentFile")
        val fileWatcher = FileManager.offline.localFileWatcher
        fileWatcher.toggleObserver(currentFile.localPath, active = false)

        val localFile = File(currentFile.localPath)
        val newName = "${localFile.nameWithoutExtension}_conflict_${System.currentTimeMillis()}" +
            (if (localFile.extension.isNotEmpty()) ".${localFile.extension}" else "")
        val newLocalPath = FileManager.offline.makeLocalPathForCache(newName)
        // Make parent directories if needed
        File(newLocalPath).safeParentPath().mkdirs()

        // If the move fails, the record is marked as an error and the watcher restored before
        // anything is queued.
        if (!localFile.renameTo(File(newLocalPath))) {
            Logger.main().e(TAG, "Failed to move local file aside during conflict resolving for $currentFile")
            updateFileStatusError()
            fileWatcher.toggleObserver(currentFile.localPath, active = true)
            return
        }
        // Used only for the log line; the uploader itself receives remoteDir.
        val newRemotePath = "${currentFile.remoteDir.safePathEnd()}$newName"
        Logger.main().v(TAG, "Uploading file: remPath: $newRemotePath; localPath: $newLocalPath")
        // The upload is not awaited. Only the download below decides the record's final status.
        FileManager.uploader.enqueueFile(newLocalPath, currentFile.remoteDir, FileUploader.OverwriteMode.OVERWRITE)

        Logger.main().v(TAG, "Downloading file $currentFile")
        FileManager.downloader.enqueueFile(currentFile.remotePath, currentFile.localPath, null, needScan = false)

        // Same latch-and-callback wait as in downloadFile, for the re-download to the original
        // path.
        val listenerLatch = CountDownLatch(1)
        val errorRef = AtomicReference<Throwable>()
        var dlRes: DownloadItemOnSubs.Result = DownloadItemOnSubs.Result.UNKNOWN
        val targetFile = realm.copyFromRealm(currentFile)
        val subs =
            Single.create(DownloadItemOnSubs(currentFile.remotePath))
                .subscribeOn(AndroidSchedulers.from(listenerThread.looper))
                .unsubscribeOn(AndroidSchedulers.from(listenerThread.looper))
                .observeOn(AndroidSchedulers.from(listenerThread.looper))
                .subscribe(
                    { result -> dlRes = result; Logger.main().v(TAG, "Download $dlRes for: remPath: ${targetFile.remotePath}; localPath: ${targetFile.localPath}"); listenerLatch.countDown() },
                    { err -> Logger.main().e(TAG, "Download error detected for: remPath: ${targetFile.remotePath}; localPath: ${targetFile.localPath}", err); errorRef.set(err); listenerLatch.countDown() },
                )
        try {
            listenerLatch.await()
            if (dlRes == DownloadItemOnSubs.Result.SUCCEEDED && errorRef.get() == null) {
                actualizeOfflineModel()
                Logger.main().v(TAG, "Finished download file $currentFile")
            } else {
                Logger.main().e(TAG, "Error during download $currentFile", errorRef.get())
                updateFileStatusError()
                FileManager.downloader.cancelFile(currentFile.remotePath)
                errorRef.get()?.let { e ->
                    if (e is HttpException && e.code() == HTTP_UNAUTHORIZED) {
                        throw e
                    }
                }
            }
        } catch (e: HttpException) {
            Logger.main().e(TAG, "HttpException ${e.code()} during download $currentFile", e)
            updateFileStatusError()
            FileManager.downloader.cancelFile(currentFile.remotePath)
            if (e.code() == HTTP_UNAUTHORIZED) {
                throw e
            }
        } catch (e: Exception) {
            if (e is InterruptedException) Thread.currentThread().interrupt()
            Logger.main().e(TAG, "Exception caught during download $currentFile", e)
            updateFileStatusError()
            FileManager.downloader.cancelFile(currentFile.remotePath)
        } finally {
            subs.dispose()
            FileManager.offline.localFileWatcher.toggleObserver(currentFile.localPath, active = true)
        }
    }

    /**
     * Runs task up to maxRetryCount + 1 = 5 times. A 401 or 404 is rethrown at once, and exception
     * types not caught here escape immediately. Other HttpExceptions, UnknownHostException and
     * IOException are retried; after the fifth failure the last one is thrown. The delays before
     * attempts 2 to 5 are 1, 4, 7 and 10 seconds, about 22 s in total.
     */
    private fun <T : Any> executeSingleWithRetry(task: Single<T>): T {
        var retryCount = 0
        lateinit var lastException: Exception

        do {
            try {
                if (retryCount > 0) {
                    // retryCount runs 1..4 here, so the index stays within timeouts.
                    val timeout = timeouts[retryCount - 1]
                    Logger.main().w(TAG, "Delay retry by $timeout second(s) for backend request")
                    // A cancel during the delay aborts the retries with UpdateCancelledException.
                    if (waitForSeconds(timeout)) throw UpdateCancelledException()
                }
                (try {
                    task.blockingGet()
                } catch (e: RuntimeException) {
                    val cause = e.cause
                    if (cause != null) {
                        Logger.main().v(TAG, "Unwrapping exception $e to ${e.cause}")
                        throw cause
                    }
                    throw e
                }).let {
                    return it
                }
            } catch (e: HttpException) {
                lastException = e
                if (e.code() == HTTP_UNAUTHORIZED || e.code() == HTTP_NOT_FOUND) {
                    Logger.main().w(TAG, "SingleWrapper caught HttpException ${e.code()} for file $currentFile; skip the file")
                    throw e
                }
                Logger.main().e(TAG, "SingleWrapper caught HttpException: ${e.message}", e)
            } catch (e: UnknownHostException) {
                // This catch must come before the IOException one, since UnknownHostException is
                // an IOException.
                lastException = e
                Logger.main().w(
                    TAG,
                    "SingleWrapper caught UnknownHostException; probably internet connection lost; retry in hope " +
                            "connection will be restored soon: ${e.message}"
                )
            } catch (e: IOException) {
                lastException = e
                Logger.main().e(TAG, "SingleWrapper caught ${e::class.java.simpleName} '${e.message}'; retry count $retryCount", e)
            }
            retryCount++
        } while (retryCount <= maxRetryCount)
        throw lastException
    }

    /**
     * Delays in seconds, one per retry; their count also sets maxRetryCount.
     */
    private val timeouts: List<Long> = listOf(1, 4, 7, 10)
    private val maxRetryCount = timeouts.size

    /**
     * Consulted by cancel and isCancelled; while null, only the atomic flag signals cancellation.
     */
    var thread: Thread? = null
    /**
     * Hosts the looper for the transfer subscriptions. A Thread can be started only once, so each
     * instance's run is single-use.
     */
    private val listenerThread = HandlerThread("OfflineUpdaterListener")

    /**
     * Opens Realm and starts the listener looper before any record is processed. Both are released
     * in finally, even when updateFiles throws.
     */
    override fun run() {
        realm = mgr.realmInstance
        listenerThread.start()
        try {
            updateFiles()
        } finally {
            listenerThread.quitSafely()
            realm.close()
        }
    }

    // Sleeps in 10 ms steps so that a cancel is noticed quickly; returns true if cancelled
    private fun waitForSeconds(seconds: Long): Boolean {
        // Counter runs 0..countSteps inclusive, so one second means 101 sleeps. If the worker is
        // interrupted, Thread.sleep throws InterruptedException instead of returning true, and
        // that exception travels up to the handler's generic catch.
        val countSteps = seconds * 100
        var counter = 0L
        while (counter <= countSteps) {
            Thread.sleep(10)
            if (isCancelled()) {
                Logger.main().v(TAG, "Cancel detected while sleeping for delay")
                return true
            }
            counter++
        }
        return false
    }

    companion object {
        private const val TAG = "FsOfflineUpdater"
    }
}
