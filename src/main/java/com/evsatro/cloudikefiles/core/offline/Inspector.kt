/*
 * Checks offline-tracked files one at a time on a worker thread. Each pass claims the oldest
 * PENDING FileOfflineModel in Realm by marking it INSPECTING, then fetches its remote metadata
 * with retries. It compares the backend version and the local file's modification time against the
 * stored values and writes the resulting status. run opens the thread's Realm and hands off to
 * checkFiles, which loops until nothing is pending or cancellation is seen. Any outcome other than
 * AVAILABLE asks the WorkerManager to start an updater. cancel sets a shared flag and interrupts
 * the thread, and both are polled between steps and during retry delays.
 */
package com.evsatro.cloudikefiles.core.offline

import io.reactivex.Single
import okhttp3.OkHttpClient
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.OperationMove
import com.evsatro.cloudikefiles.core.dto.OperationRename
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.filebrowser.FetchDirectoryContentOnSubs
import com.evsatro.cloudikefiles.rest.EvsatroService
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.util.NetworkUtil
import com.evsatro.cloudikelog.Logger

import io.realm.Realm

import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.HttpException

import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED

import kotlin.jvm.internal.Ref

/**
 * Provides interaction with files and folders to check if they are changed.
 */
class Inspector internal constructor(private val inspectorNumber: Int, private val workerManager: WorkerManager) : Runnable {

    companion object {
        /**
         * run appends the inspector number, so inspector 2 logs under "FsOfflineInsp-2-".
         */
        private val TAG_PREF = "FsOfflineInsp"

        private fun saveMetadataInRealm(
            fileMeta: FileMetadata,
            transactionRealm: Realm
        ) {
            // Called inside the caller's transaction, so the stored node matches the metadata just
            // fetched from the backend.
            FetchDirectoryContentOnSubs.saveOrUpdateNode(fileMeta, transactionRealm)
        }

        private fun updateStatusInRealm(
            inspector: Inspector, status: FileOfflineModel.Status,
            transactionRealm: Realm
        ) {
            // Writing to currentFile is legal only because updateFileStatus calls this inside a
            // transaction on the same realm that currentFile was read from.
            inspector.currentFile.status = status.name
            Logger.main().v(inspector.TAG, "File status changed: ${inspector.currentFile}")
        }

        private fun acquireNextPendingInRealm(
            inspector: Inspector,
            item: Ref.ObjectRef<FileOfflineModel?>,
            transactionRealm: Realm
        ) {
            // Claims the next item and marks it INSPECTING in one transaction, so the next query
            // that runs after this commit no longer sees it as PENDING.
            transactionRealm.where(FileOfflineModel::class.java).run {
                equalTo("status", FileOfflineModel.Status.PENDING.name)
                // Sorts ascending by queue time, so the item queued earliest is tried first.
                sort(FileOfflineModel.FIELD_QUEUED_AT)
                findAll()
            }.firstOrNull { !inspector.isRenamingOrMoving(it) }.apply {
                if (this != null) {
                    status = FileOfflineModel.Status.INSPECTING.name
                    Logger.main().v(inspector.TAG, "File status changed: $this")
                }
                // The result leaves the transaction lambda through the ObjectRef, because
                // executeTransaction returns no value.
                item.element = this
            }
        }

        /**
         * Routes OkHttp body logging to this inspector's tag.
         */
        private fun logHttpMessage(inspector: Inspector, message: String) {
            Logger.main().v(inspector.TAG, message)
        }
    }


    /**
     * Assigned at the start of run; logging before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var TAG: String

    internal val mgr: FileManager get() = FileManager.manager

    /**
     * Opened and closed in run on the inspector's own thread; Realm instances are thread-confined,
     * so every method that uses it must run on that thread.
     */
    private lateinit var realm: Realm


    /**
     * Atomic because cancel is called from another thread than the one running the loop.
     */
    private val isCancelled = AtomicBoolean(false)

    /**
     * Reassigned on each loop pass. As a managed Realm object it can become invalid when deleted
     * elsewhere, hence the isValid checks before writing.
     */
    private lateinit var currentFile: FileOfflineModel

    /**
     * If this was never set, cancel only sets the flag and nothing is interrupted.
     */
    var thread: Thread? = null


    /**
     * Built on first use by adding a BODY-level logging interceptor to the manager's client
     * builder.
     */
    private val httpClient: OkHttpClient by lazy {
        val builder = mgr.httpClientBuilder
        builder.addInterceptor(
            HttpLoggingInterceptor {
                logHttpMessage(this, it)
            }.apply {
                level = HttpLoggingInterceptor.Level.BODY
            }
        )
        builder.build()
    }

    private val evsatroService: EvsatroService by lazy {
        val builder = mgr.retrofitBuilder
        builder.client(httpClient)
        builder.build().create(EvsatroService::class.java)
    }

    /**
     * Delay in seconds before each retry, read at index retryCount - 1. Three entries allow one
     * initial attempt plus three retries, each retry waiting one second.
     */
    private val timeouts = arrayListOf<Long>(1, 1, 1)
    private val maxRetryCount = timeouts.size

    private fun checkFile() {
        Logger.main().v(TAG, "Checking file $currentFile")
        val remotePath = currentFile.remotePath
        // Stays 0 unless the backend reports the file as not deleted.
        var version = 0L
        val exists = try {
            executeSingleWithRetry(
                evsatroService.getMetadata(
                    mgr.token, currentFile.remotePath, false, limit = 0, offset = 0
                )
            ).let {
                Logger.main().v(TAG, it.toString())
                // Returns without changing the status, so the item keeps the INSPECTING status set
                // when it was claimed.
                if (isCancelled() || isCurFileCancelled()) {
                    return
                }
                // A file flagged as deleted on the backend is treated the same as a missing one.
                val remoteExists = if (it.isDeleted) {
                    false
                } else {
                    version = it.version
                    true
                }
                // The metadata is saved through a separate manager realm, which use closes
                // afterwards.
                mgr.realmInstance.use { realm ->
                    realm.executeTransaction { transactionRealm -> saveMetadataInRealm(it, transactionRealm) }
                }
                remoteExists
            }
        } catch (e: HttpException) {
            e.response()?.let {
                // Only 404 is handled here. Any other status, or a null e.response(), goes back to
                // checkFiles.
                if (it.raw().code == HTTP_NOT_FOUND) {
                    // A 404 during an unfinished move or rename is expected. The item is put back
                    // to PENDING, and acquisition skips it until the operation is done.
                    if (isRenamingOrMoving(currentFile)) {
                        Logger.main().v(
                            TAG, "Re-inspect file because it is " +
                                    "currently moving or renaming")
                        updateFileStatus(FileOfflineModel.Status.PENDING)
                        return
                    }

// Если запрошенный файл не найден, возможно, он был переименован

                    realm.refresh()
                    // After refresh, currentFile shows commits from other threads. If the path
                    // changed, for example from "/a/x.txt" to "/a/y.txt", the item is requeued and
                    // another inspector is started to check the new path.
                    if (remotePath != currentFile.remotePath) {
                        Logger.main()
                            .v(TAG, "Re-inspect file because it was moved or " +
                                    "renamed. Old path: '$remotePath', new path: '${currentFile
                                .remotePath}'")
                        updateFileStatus(FileOfflineModel.Status.PENDING)
                        workerManager.startOneInspector()
                        return
                    }
                } else {
                    throw e
                }
            } ?: throw e
            // A 404 with an unchanged path falls through as "remote missing", which leads to
            // DELETE_REQUIRED below.
            false
        }

        val localPath = currentFile.localPath
        val localFile = File(localPath)

        if (exists) {
            Logger.main().v(TAG, "Remote file exists ${currentFile.remotePath}")
            if (localFile.exists()) {
                Logger.main().v(TAG, "Local file exists ${localFile.absolutePath}")
                Logger.main().v(TAG, "File backend version is $version; local version is ${
                    currentFile.version}")
                Logger.main().v(TAG, "Local file lastModified is ${localFile.lastModified()}; " +
                        "stored timestamp is ${currentFile.timestamp}")
                // For example, a backend version of 5 against a stored 4, plus lastModified 1000
                // against a stored timestamp of 900, gives CONFLICT_DETECTED. The same version
                // change with lastModified 900 gives DOWNLOAD_REQUIRED.
                val backendNewer = version > currentFile.version
                val localNewer = localFile.lastModified() > currentFile.timestamp
                val newStatus = when {
                    backendNewer && localNewer -> {
                        Logger.main().v(TAG, "Local and remote files both modified")
                        FileOfflineModel.Status.CONFLICT_DETECTED
                    }
                    backendNewer -> {
                        Logger.main().v(TAG, "File on backend is newer than local file")
                        FileOfflineModel.Status.DOWNLOAD_REQUIRED
                    }
                    localNewer -> {
                        Logger.main().v(
                            TAG,
                            "Local file last modification time newer than that in database"
                        )
                        FileOfflineModel.Status.UPLOAD_REQUIRED
                    }
                    else -> {
                        Logger.main().v(TAG, "Neither local file nor remote file modified")
                        FileOfflineModel.Status.AVAILABLE
                    }
                }
                updateFileStatus(newStatus)
                // Only statuses that need work trigger the updater.
                if (newStatus != FileOfflineModel.Status.AVAILABLE) {
                    workerManager.startUpdater()
                }
            } else {
                Logger.main().v(TAG, "Local file does not exist $localPath")
                // A missing local copy always needs a download, whatever the versions are.
                updateFileStatus(FileOfflineModel.Status.DOWNLOAD_REQUIRED)
                workerManager.startUpdater()
            }
        } else {
            Logger.main().v(TAG, "Remote file does not exist ${currentFile.remotePath}")
            updateFileStatus(FileOfflineModel.Status.DELETE_REQUIRED)
            workerManager.startUpdater()
        }
    }

    private fun checkFiles() {
        Logger.main().i(TAG, "File Sync Inspector started")
        try {
            while (!isCancelled()) {
                // The loop ends when no eligible pending item remains.
                val nextPending = acquireNextPendingFile() ?: break
                val e = try {
                    currentFile = nextPending
                    checkFile()
                    null
                } catch (e: HttpException) {
                    Logger.main().e(TAG, "Error inspecting item ${currentFile.remotePath}", e)
                    // A 401 ends the whole loop. The current item keeps INSPECTING because the
                    // error-status step below is skipped, and the remaining items stay PENDING.
                    if (e.code() == HTTP_UNAUTHORIZED) {
                        Logger.main()
                            .e(
                                TAG,
                                "Unauthorized caught for file '${currentFile
                                    .remotePath}'; breaking the loop",
                                e
                            )
                        break
                    }
                    e
                } catch (e: UnknownHostException) {
                    Logger.main().e(TAG, "UnknownHostException caught: ${e.message}", e)
                    NetworkUtil.logNetworkState()
                    e
                } catch (e: IOException) {
                    Logger.main().e(TAG, "IOException caught: ${e.message}", e)
                    NetworkUtil.logNetworkState()
                    e
                } catch (e: Exception) {
                    Logger.main().e(TAG, "Error inspecting item $nextPending; ${e.message}", e)
                    e
                }
                // The error status depends on whether a local copy exists: SYNC_ERROR if it does,
                // FATAL_SYNC_ERROR if not. It is skipped when the record was deleted meanwhile.
                if (e != null && currentFile.isValid) {
                    if (File(currentFile.localPath).exists()) {
                        updateFileStatus(FileOfflineModel.Status.SYNC_ERROR)
                    } else {
                        updateFileStatus(FileOfflineModel.Status.FATAL_SYNC_ERROR)
                    }
                }
            }
        } finally {
            Logger.main().v(TAG, if (!isCancelled()) "All files processed"
            else "Inspector cancelled/interrupted")
            Logger.main().i(TAG, "File Sync Inspector finished")
        }
    }

    private fun acquireNextPendingFile(): FileOfflineModel? {
        Logger.main().v(TAG, "Acquiring next pending file")
        // Refreshes so the query sees statuses committed by other threads and inspectors.
        realm.refresh()
        val item = Ref.ObjectRef<FileOfflineModel?>()
        realm.executeTransaction { transactionRealm -> acquireNextPendingInRealm(this, item, transactionRealm) }
        return item.element
    }

    private fun isCurFileCancelled(): Boolean {
        // Always false here, so cancellation checks in checkFile depend only on isCancelled.
        return false
        // TODO: нужна система проверки на синхронизацию по remotePath
    }

    private fun updateFileStatus(status: FileOfflineModel.Status) {
        // Writes are silently dropped after cancellation or after the record has been deleted.
        if (isCancelled()) return
        if (!currentFile.isValid) {
            //file was deleted
            return
        }
        realm.executeTransaction { transactionRealm -> updateStatusInRealm(this, status, transactionRealm) }
    }

    private fun isRenamingOrMoving(model: FileOfflineModel): Boolean {
        // The operation is looked up by the current remote path. Only an unfinished move or rename
        // counts; no operation, a finished one, or another type gives false.
        val operation = FileManager.operations.getOperation(model.remotePath)
        val result = operation?.let {
            !it.done && (it is OperationMove || it is OperationRename)
        } ?: false
        if (result) {
            Logger.main().v(TAG, "File currently under operation " +
                    "$operation; " +
                    "$model")
        }
        return result
    }

    /**
     * Returns true in case cancellation was detected.
     */
    private fun waitForSeconds(delaySeconds: Long): Boolean {
        // The inclusive range makes 101 sleeps of 10 ms for a one-second delay, so a cancel is
        // noticed within about 10 ms. An interrupt from cancel makes Thread.sleep throw
        // InterruptedException, which reaches the generic catch in checkFiles.
        for (i in 0..(delaySeconds * 100)) {
            Thread.sleep(10)
            if (isCancelled()) {
                Logger.main().v(TAG, "Cancel detected while sleeping for delay")
                return true
            }
        }
        return false
    }

    /**
     * Executes the given API [operation] and return its result;
     * perform several attempts in case of temporary connection problems.
     */
    private fun <T> executeSingleWithRetry(
        operation: Single<T>
    ): T {
        var retryCount = 0
        var lastError: Exception
        while (true) {
            try {
                if (retryCount > 0) {
                    val delaySeconds = timeouts[retryCount - 1]
                    Logger.main()
                        .w(TAG, "Delay retry by $delaySeconds second(s) for backend request")
                    if (waitForSeconds(delaySeconds)) {
                        // Aborts the request instead of retrying once the inspector is cancelled
                        // during the delay.
                        throw CheckCancelledException()
                    }
                }
                return try {
                    // blockingGet wraps checked exceptions in a RuntimeException. Rethrowing the
                    // cause lets IOException reach the catches below; exceptions without a cause,
                    // such as HttpException, are rethrown unchanged.
                    operation.blockingGet()
                } catch (e: RuntimeException) {
                    e.cause?.apply {
                        Logger.main().v(TAG, "Unwrapping exception $e to ${e.cause}")
                        throw this
                    }
                    throw e
                }
            } catch (e: HttpException) {
                lastError = e
                when (e.code()) {
                    // These codes are not retried: checkFile handles 404 and checkFiles handles
                    // 401. Other codes, such as 500, are retried.
                    HTTP_UNAUTHORIZED, HTTP_NOT_FOUND -> {
                        Logger.main()
                            .w(TAG, "SingleWrapper caught HttpException ${e
                                .code()} for file $currentFile; do not retry")
                        throw e
                    }
                    else -> Logger.main().e(TAG, "SingleWrapper caught HttpException: ${e
                        .message}", e)
                }
            } catch (e: UnknownHostException) {
                // UnknownHostException is an IOException subtype, so it must be caught first to
                // get its own message.
                lastError = e
                //probably internet connection lost; retry in hope connection will be restored soon
                Logger.main()
                    .w(
                        TAG,
                        "SingleWrapper caught UnknownHostException; " +
                                "probably internet connection lost; retry in hope connection will" +
                                " be " +
                                "rest" +
                                "ored " +
                                "soon: ${e.message}"
                    )
            } catch (e: IOException) {
                lastError = e
                Logger.main().e(
                    TAG, "SingleWrapper caught ${e::class.java.simpleName} '${e
                        .message}'; retry count $retryCount", e
                )
            }
            // With three timeouts, the fourth failure raises retryCount to 4, which exceeds 3, so
            // the last error is thrown.
            if (++retryCount > maxRetryCount) {
                throw lastError
            }
        }
    }


    fun cancel() {
        isCancelled.set(true)
        // The interrupt also cuts short a Thread.sleep in waitForSeconds.
        thread.apply { this?.interrupt() }
    }

    /**
     * The interrupt status counts too, so an interrupt from outside cancel also stops the loop.
     */
    internal fun isCancelled(): Boolean = isCancelled.get() || (thread?.isInterrupted ?: false)

    override fun run() {
        // The tag must be set before anything logs.
        TAG = "$TAG_PREF-$inspectorNumber-"
        realm = mgr.realmInstance
        try {
            checkFiles()
        } finally {
            // Closes the thread's realm even when checkFiles throws.
            realm.close()
        }
    }

}
