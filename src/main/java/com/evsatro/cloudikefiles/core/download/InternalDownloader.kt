/*
 * Runs a download queue on a worker thread. It repeatedly takes the oldest pending, uncancelled
 * FileDownloadModel from Realm and picks a destination, either a file path or a document-tree Uri.
 * After checking write access, it either copies an existing offline copy or fetches metadata and
 * streams the content from the server, resuming with byte ranges between retries. Progress,
 * completion, cancellation and errors are written back to the Realm record and pushed to
 * statusSubj as DownloaderEvent. Per-file state (currentFileDownload, destContext) and the Realm
 * opened in run() are shared by all private methods, so they must run on that thread after run()
 * starts.
 */
package com.evsatro.cloudikefiles.core.download

import io.reactivex.subjects.Subject
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.download.event.DownloaderEvent
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.exception.NetworkConnectionError
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.evsatro.cloudikefiles.rest.EvsatroService
import com.evsatro.cloudikefiles.rest.dto.FileGetResp
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.cloudikefiles.util.NetworkStateOnSubs
import com.evsatro.cloudikefiles.util.NetworkUtil
import com.evsatro.cloudikefiles.util.checkPermissions
import com.evsatro.cloudikefiles.util.mutuallyExclusiveNull
import com.evsatro.cloudikelog.Logger
import io.realm.Realm
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.concurrent.atomic.AtomicBoolean
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_PARTIAL
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException

/**
 * Runnable that processes every pending download record until none is left or a fatal error stops
 * it. Cancellation is cooperative: cancel() sets a flag and interrupts the thread, and the copy
 * and write loops poll both that flag and the record's own isCancelled field.
 */
class InternalDownloader(
    private val statusSubj: Subject<DownloaderEvent>,
) : Runnable {

    /**
     * Thread executing run(), supplied through setThread; while it is null, cancel() only sets the
     * flag and isCancelled() relies on that flag alone.
     */
    private var thread: Thread? = null
    /**
     * Managed Realm object of the file being processed; assigned in downloadFiles before any other
     * per-file method reads it, and replaced on each loop iteration.
     */
    private lateinit var currentFileDownload: FileDownloadModel

    /**
     * Realm instance to be opened on this thread
     * */
    private lateinit var realm: Realm


    /**
     * Client with BODY-level logging, used only for metadata requests through evsatroService; at
     * that level the interceptor logs whole response bodies, so the file content itself is fetched
     * through httpClientWithoutLogger.
     */
    private val httpClient: OkHttpClient by lazy {
        val builder = mgr.httpClientBuilder
        val loggingInterceptor = HttpLoggingInterceptor { msg: String ->
            Logger.main().v(TAG, msg)
        }
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        builder.addInterceptor(loggingInterceptor)
        builder.build()
    }
    /**
     * Client without the logging interceptor, used by readAndSaveContentWithRetry for the content
     * stream.
     */
    private val httpClientWithoutLogger: OkHttpClient by lazy { mgr.httpClientBuilder.build() }
    /**
     * Retrofit service bound to the logging client; used by downloadFile for getFile metadata and
     * built lazily on first use.
     */
    private val evsatroService by lazy {
        val retrofitBuilder = mgr.retrofitBuilder
        retrofitBuilder.client(httpClient)
        retrofitBuilder.build().create(EvsatroService::class.java)
    }

    /**
     * One 16 KiB buffer reused by every writeFile call; this is only sound because all writes
     * happen on the single downloader thread.
     */
    private val downloadBuffer by lazy { ByteArray(16 * 1024) }

    /**
     * Set by cancel() from any thread and never reset, so once cancelled this instance stays
     * cancelled.
     */
    private val isCancelled = AtomicBoolean(false)

    /**
     * Delay in seconds before retry n, read as timeouts[n - 1]: retry 1 waits 1 s, retry 2 waits 4
     * s, retry 3 waits 7 s, retry 4 waits 10 s.
     */
    private val timeouts = listOf(1L, 4L, 7L, 10L)
    /**
     * Equals 4; the retry loops run while retryCount <= 4, giving up to five attempts, and
     * timeouts[retryCount - 1] stays within indices 0..3.
     */
    private val maxRetryCount = timeouts.size

    /**
     * Re-reads FileManager.manager on every access instead of caching it.
     */
    internal val mgr get() = FileManager.manager

    // Directories that belong to the app and need no storage permissions
    private val appDirs: List<String> by lazy {
        // Internal files and cache dirs plus the external app-specific ones; getExternalFilesDir
        // and externalCacheDir can be null when external storage is unavailable, and listOfNotNull
        // drops those.
        val context = FileManager.context
        listOfNotNull(context.filesDir,
            context.cacheDir,
            context.getExternalFilesDir(null),
            context.externalCacheDir).map { it.absolutePath }
    }
    private lateinit var destContext: DestContext

    /**
     * Checks only DestFileContext destinations; Uri destinations go through without a check. It
     * builds the list of runtime permissions the target directory needs and throws
     * PermissionsNotGrantedException if checkPermissions reports them missing. Paths that scoped
     * storage forbids throw IllegalStateException. Both exceptions make downloadFiles stop the
     * whole queue.
     */
    private fun checkWritePermissions() {
        when (destContext) {
            is DestFileContext -> {
                with(destContext as DestFileContext) {
                    val dir = File(destFilePath).parentFile
                    Logger.main().v(TAG, "Checking access to ${dir?.absolutePath}")
                    // Kotlin's File.startsWith(String) compares whole path components, so a
                    // sibling such as ".../files2" is not taken for ".../files". A path with no
                    // parent directory counts as not app-specific.
                    val requiredAppSpecific = dir?.let { targetDir ->
                        appDirs.any { appDir -> targetDir.startsWith(appDir) }
                    } ?: false

                    val requiredPermissions: List<String> = if (requiredAppSpecific) {
                        Logger.main()
                            .v(TAG, "App tries to write to app-specific directory, no permissions required")
                        emptyList()
                    } else {
                        when {
                            // On Android 11 and later, a path outside the app dirs is accepted
                            // only when the app is an external storage manager for that volume,
                            // and then no runtime permission is requested.
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                                when {
                                    dir != null && Environment.isExternalStorageManager(dir) -> emptyList()
                                    else -> throw IllegalStateException("Direct file path is not allowed when scoped storage is enforced")
                                }
                            }
                            // On Android 10 the app must run with legacy external storage; with no
                            // parent directory the check falls back to the primary storage's
                            // legacy flag.
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                                when {
                                    dir != null && Environment.isExternalStorageLegacy(dir) -> {
                                        Logger.main()
                                            .v(TAG, "App is opted-out from scoped storage")
                                        listOf("android.permission.WRITE_EXTERNAL_STORAGE")
                                    }
                                    dir == null && Environment.isExternalStorageLegacy() -> {
                                        Logger.main()
                                            .v(TAG, "App is opted-out from scoped storage")
                                        listOf("android.permission.WRITE_EXTERNAL_STORAGE")
                                    }
                                    else -> throw IllegalStateException("Direct file path is not allowed when scoped storage is enforced")
                                }
                            }
                            else -> {
                                // Before Android 10 any path outside the app dirs needs
                                // WRITE_EXTERNAL_STORAGE.
                                Logger.main()
                                    .v(TAG, "App is running on pre- scope-storage device and tries to write outside of app-specific dir")
                                listOf("android.permission.WRITE_EXTERNAL_STORAGE")
                            }
                        }
                    }
                    if (!checkPermissions(FileManager.context, requiredPermissions)) {
                        Logger.main()
                            .e(TAG, "One or more permissions denied: $requiredPermissions")
                        throw PermissionsNotGrantedException(requiredPermissions)
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Copies a locally available offline version instead of downloading. Steps in order: mark
     * DOWNLOADING, emit 0 progress, prepare the destination, check free space against the local
     * file size, copy, close the stream, then mark DONE with the offline model's version, emit
     * done, finish and scan, wait, mark FINALIZED and reload the remote directory listing. A
     * return on cancellation inside the loop still reaches the finally block with no error, so
     * closeStream runs, and downloadFiles then closes the destination again with
     * DownloadCancelledException.
     */
    private fun copyOfflineFile(offlineModel: FileOfflineModel) {
        Logger.main().v(TAG, "Start copying file $offlineModel to $currentFileDownload")
        // Returns before any status change; downloadFiles then finds the cancellation and emits
        // the cancelled event.
        if (isCancelled()) return
        updateDownloadingFileStatusStart()
        emitStatusInProgress(0f)

        when (destContext) {
            is DestFileContext -> {
                with(destContext as DestFileContext) {
                    initFilePaths()
                }
            }
            is DestUriContext -> {
                with(destContext as DestUriContext) {
                    // isLocal = true skips the server lookup, so a file with no cached mime type
                    // and an unknown extension ends in IllegalStateException, which stops the
                    // whole queue in downloadFiles.
                    val mimeType = getMimeType(true) ?: throw IllegalStateException("Can't get mime-type from $currentFileDownload")
                    // The destination document is named after the last segment of the remote
                    // sourcePath.
                    val displayName = File(currentFileDownload.sourcePath).name
                    initDocFiles(displayName, mimeType)
                }
            }
        }
        val fileSize = File(offlineModel.localPath).length()
        // Free space is checked before the destination stream is opened with getStream.
        destContext.checkFreeSpace(fileSize)

        // iterate over input stream with buffer chunks and write them to outputStream
        var instream: FileInputStream? = null
        var error: Exception? = null
        try {
            instream = FileInputStream(File(offlineModel.localPath))
            val outputStream = destContext.getStream()
            val buffer = ByteArray(16384)

            var br = instream.read(buffer)
            while (br > 0) {
                if (isCancelled() || isCurrentFileCancelled()) return
                outputStream.write(buffer, 0, br)
                if (isCancelled() || isCurrentFileCancelled()) return
                br = instream.read(buffer)
            }
        } catch (e: Exception) {
            error = e
            // Records the error and rethrows, so the finally block calls closeWithError instead of
            // closeStream.
            throw e
        } finally {
            instream?.close()
            if (error == null) destContext.closeStream() else destContext.closeWithError(error)
        }

        emitStatusInProgress(1f)
        // Stores the offline model's version as the version of the completed download.
        updateDownloadingFileStatusDone(offlineModel.version)
        emitStatusDone()
        destContext.finishWriting()
        destContext.passToScanner()

        // Waits half a second between DONE and FINALIZED; if cancel() interrupts the thread here,
        // Thread.sleep throws InterruptedException and FINALIZED is never written.
        Thread.sleep(500L)
        updateDownloadingFileStatusFinalized()
        FileManager.browser.reloadDirectoryContent(currentFileDownload.remoteDir)
    }

    /**
     * Runs one attempt of a server download: it checks connectivity, fetches the file metadata
     * (size, downloadUrl, version) and prepares the destination from it, then hands streaming and
     * the DONE updates to readAndSaveContentWithRetry. Unlike copyOfflineFile, it never sets
     * FINALIZED.
     */
    private fun downloadFile() {
        Logger.main().v(TAG, "Start downloading file $currentFileDownload")
        updateDownloadingFileStatusStart()
        emitStatusInProgress(0f)

        val hasInternet = NetworkStateOnSubs.getNetworkState(FileManager.context).connected
        // Reporting no connection as UnknownHostException makes downloadFileWithRetry treat it as
        // fatal and downloadFiles turn it into NetworkConnectionError, which ends the queue.
        if (!hasInternet) {
            throw UnknownHostException("No internet connection")
        }

        // RxJava's blockingGet wraps checked exceptions in RuntimeException; downloadFileWithRetry
        // unwraps them again.
        val fileGetResp: FileGetResp = evsatroService
            .getFile(mgr.token, currentFileDownload.sourcePath, false)
            .blockingGet()
        Logger.main().v(TAG, fileGetResp.toString())

        when (destContext) {
            is DestFileContext -> {
                with(destContext as DestFileContext) {
                    initFilePaths()
                }
            }
            is DestUriContext -> {
                with(destContext as DestUriContext) {
                    val mimeType = getMimeType(false) ?: throw IllegalStateException("Can't get mime-type from $currentFileDownload")
                    val displayName = File(currentFileDownload.sourcePath).name
                    initDocFiles(displayName, mimeType)
                }
            }
        }
        val fileSize = fileGetResp.size
        destContext.checkFreeSpace(fileSize)
        // Returns before streaming; downloadFiles' cancellation check then closes the destination
        // with DownloadCancelledException.
        if (isCancelled() || isCurrentFileCancelled()) return
        var error: Exception? = null
        try {
            readAndSaveContentWithRetry(fileGetResp)
        } catch (e: Exception) {
            error = e
            throw e
        } finally {
            // The destination stream is closed here whether the read loop succeeded or failed,
            // before any outer retry starts again from fresh metadata.
            if (error == null) destContext.closeStream() else destContext.closeWithError(error)
        }
        destContext.finishWriting()
        destContext.passToScanner()
        FileManager.browser.reloadDirectoryContent(currentFileDownload.remoteDir)
    }

    /**
     * Wraps downloadFile in up to five attempts. Non-401/404 HTTP errors, handshake failures not
     * caused by a certificate, socket timeouts and other IOExceptions are retried after a delay.
     * All other failures mark the record ERROR (unless already DONE or FINALIZED), close the
     * destination with the error and rethrow. Cancellation returns quietly. Catch order matters:
     * SSL exceptions, UnknownHostException, SocketTimeoutException and FileNotFoundException are
     * all IOException subclasses and must be caught before the IOException branch.
     */
    private fun downloadFileWithRetry() {
        var retryCount = 0
        var ex: Exception? = null
        do {
            try {
                if (retryCount > 0) {
                    val delaySec = timeouts[retryCount - 1]
                    Logger.main()
                        .w(TAG, "Delay retry by $delaySec second(s) for file $currentFileDownload")
                    // Returns without marking an error or closing the destination; downloadFiles
                    // handles both after its cancellation check.
                    if (waitForSeconds(delaySec)) {
                        // got interrupted during waiting
                        return
                    }
                }
                try {
                    downloadFile()
                    ex = null
                    break
                } catch (e: RuntimeException) {
                    // unwrap the original exception from its runtime wrapper
                    val cause = e.cause
                    if (cause != null) {
                        Logger.main()
                            .v(TAG,
                                "downloadFileWithRetry() unwrapping exception $e to ${e.cause}")
                        throw cause
                    }
                    throw e
                }
            } catch (e: HttpException) {
                ex = e
                // 401 and 404 are not retried, because another attempt cannot succeed without new
                // credentials or a different path.
                if (e.code() in listOf(HTTP_UNAUTHORIZED, HTTP_NOT_FOUND)) {
                    Logger.main().e(TAG,
                        "HttpException (${e.code()}) caught for file ${currentFileDownload.sourcePath}",
                        e)
                    markFileErroneous(forceReset = false)
                    destContext.closeWithError(e)
                    throw e
                }
                Logger.main().e(TAG,
                    "HttpException (${e.code()}) caught for file ${currentFileDownload.sourcePath}",
                    e)
            } catch (e: SSLHandshakeException) {
                ex = e
                // A handshake failure caused by a CertificateException is treated as a pinning or
                // trust failure and is not retried; other handshake failures are retried.
                if (e.cause is CertificateException) {
                    Logger.main()
                        .e(TAG, "SSL error on file: $currentFileDownload", e)
                    markFileErroneous(forceReset = false)
                    destContext.closeWithError(e)
                    throw e
                } else {
                    Logger.main().e(TAG, "SSLHandshakeException on file: $currentFileDownload", e)
                }
            } catch (e: SSLPeerUnverifiedException) {
                Logger.main().e(TAG, "SSL error on file: $currentFileDownload", e)
                markFileErroneous(forceReset = false)
                destContext.closeWithError(e)
                throw e

            } catch (e: DownloadCancelledException) {
                Logger.main().v(TAG, "Download cancelled for file $currentFileDownload")
                destContext.closeWithError(e)
                return
            } catch (e: SocketTimeoutException) {
                Logger.main()
                    .e(TAG, "SocketTimeoutException caught for file $currentFileDownload", e)
                ex = e
            } catch (e: UnknownHostException) {
                Logger.main()
                    .e(TAG, "UnknownHostException caught for file $currentFileDownload", e)
                markFileErroneous(forceReset = false)
                destContext.closeWithError(e)
                throw e
            } catch (e: FileNotFoundException) {
                Logger.main()
                    .e(TAG, "Error saving local file: $currentFileDownload", e)
                markFileErroneous(forceReset = false)
                destContext.closeWithError(e)
                throw e
            } catch (e: NotEnoughSpaceException) {
                Logger.main().e(TAG, "Error saving local file: $currentFileDownload", e)
                markFileErroneous(forceReset = false)
                destContext.closeWithError(e)
                throw e
            } catch (e: IOException) {
                Logger.main().e(TAG, "IOException caught for file $currentFileDownload", e)
                NetworkUtil.logNetworkState()
                ex = e
            } catch (e: Exception) {
                Logger.main()
                    .e(TAG,
                        "Exception caught for file $currentFileDownload; ${e.message}",
                        e)
                markFileErroneous(forceReset = false)
                destContext.closeWithError(e)
                throw e
            }
            // Reached only through catch branches that neither threw nor returned, that is, the
            // retryable failures.
            retryCount++
        } while (retryCount <= maxRetryCount)
        // Example: the fifth failure raises retryCount to 5, the loop ends because 5 > 4, and the
        // last exception is reported.
        if (ex != null) {
            // forceReset overrides the protection of DONE and FINALIZED, so a file that already
            // reached DONE still ends as ERROR after exhausting retries.
            markFileErroneous(forceReset = true)
            destContext.closeWithError(ex)
        }
        if (ex != null) {
            throw ex
        }
    }

    /**
     * Streams the content into the destination, resuming with a Range header of "bytes=N-", where
     * N is the number of bytes already received. This inner loop of up to five attempts runs
     * inside each outer attempt of downloadFileWithRetry. An UnknownHostException is retried here,
     * but when it escapes to the outer loop it is fatal.
     */
    private fun readAndSaveContentWithRetry(fileGetResp: FileGetResp) {
        val retrofitBuilder = mgr.retrofitBuilder
        retrofitBuilder.client(httpClientWithoutLogger)
        // Rebuilds a service bound to the non-logging client on every call.
        val evsatroService = retrofitBuilder.build().create(EvsatroService::class.java)

        var retryCount = 0
        // Reading an uninitialized lateinit local throws, so the separate flag records whether an
        // observer exists yet.
        lateinit var progressObserver: ProgressObserver
        var progressObserverInitialized = false
        var lastException: Exception? = null

        do {
            try {
                if (retryCount > 0) {
                    val delaySec = timeouts[retryCount - 1]
                    Logger.main().w(TAG, "Delay retry by $delaySec second(s) for reading response stream")
                    if (waitForSeconds(delaySec)) {
                        // got interrupted during waiting
                        throw DownloadCancelledException()
                    }
                }
                // Example: if the first attempt wrote 1,200,000 bytes and then failed, the second
                // request sends "bytes=1200000-".
                val bytesDownloadedAlready = if (progressObserverInitialized) {
                    progressObserver.totalBytesDownloaded
                } else 0L
                Logger.main().v(TAG, "Bytes downloaded so far: $bytesDownloadedAlready")
                val fileCall =
                    evsatroService.downloadFile("bytes=$bytesDownloadedAlready-",
                        fileGetResp.downloadUrl)
                val fileResponseBody = try {
                    fileCall.blockingGet()
                } catch (e: RuntimeException) {
                    // unwrap the original exception from its runtime wrapper
                    val cause = e.cause
                    if (cause != null) {
                        Logger.main()
                            .v(TAG,
                                "readAndSaveContentWithRetry() unwrapping exception $e to ${e.cause}")
                        throw cause
                    }
                    throw e
                }
                // On a non-2xx answer the error body is closed and an HttpException is built from
                // the response, to be classified by the catch branches below.
                if (!fileResponseBody.isSuccessful) {
                    fileResponseBody.errorBody()?.close()
                    throw HttpException(fileResponseBody)
                }
                val body: ResponseBody = fileResponseBody.body()!!


                // A new observer is created on the first response and on any answer other than
                // 206. Example: a 200 with a 10 MB length fails after 3 MB, then a 206 brings the
                // remaining 7 MB; the old observer keeps counting from 3 MB toward the original 10
                // MB. A 200 instead restarts the count at 0 with the full length.
                if (!progressObserverInitialized || fileResponseBody.code() != HTTP_PARTIAL) {
                    Logger.main().v(TAG, "Initializing progress observer; content length: ${body.contentLength()}")
                    progressObserver = ProgressObserver(body.contentLength())
                    progressObserverInitialized = true
                }
                if (bytesDownloadedAlready > 0L && fileResponseBody.code() != HTTP_PARTIAL) {
                    // A partial content response (206) was expected; the whole content
                    // comes again, so the partially written output is closed
                    Logger.main().v(TAG, "We've expected code 206, but received ${fileResponseBody.code()}. Closing output file stream.")
                    destContext.closeStream()
                }

                // Throwing here skips the DONE status and events.
                if (isCancelled() || isCurrentFileCancelled()) {
                    // The body is closed by hand because the use block below is not yet entered.
                    body.close()
                    throw DownloadCancelledException()
                }
                // use closes the response body even if writeFile throws.
                body.use {
                    val outputStream = destContext.getStream()
                    writeFile(body, outputStream, progressObserver)
                }
                // writeFile returns normally when it sees cancellation, so this check stops the
                // DONE updates from running after a partial write.
                if (isCancelled() || isCurrentFileCancelled()) throw DownloadCancelledException()
                // Success path: progress 1, DONE with the server's version, done event; return
                // leaves the retry loop.
                emitStatusInProgress(1f)
                updateDownloadingFileStatusDone(fileGetResp.version)
                emitStatusDone()
                return

            } catch (e: HttpException) {
                lastException = e
                if (e.code() == HTTP_UNAUTHORIZED || e.code() == HTTP_NOT_FOUND) {
                    Logger.main()
                        .w(TAG,
                            "Stream reader caught HttpException ${e.code()}; need to skip the file")
                    // Rethrown so the outer loop also skips the file instead of retrying it.
                    throw e
                }
                Logger.main()
                    .e(TAG,
                        "Stream reader caught HttpException (${e.code()}) : ${e.message}",
                        e)
            } catch (e: SSLPeerUnverifiedException) {
                Logger.main()
                    .e(TAG, "SSL error on file: $currentFileDownload", e)
                throw e
            } catch (e: SSLHandshakeException) {
                if (e.cause is CertificateException) {
                    Logger.main()
                        .e(TAG, "SSL error on file: $currentFileDownload", e)
                    throw e
                } else {
                    Logger.main().e(TAG, "SSLHandshakeException on file: $currentFileDownload", e)
                    lastException = e
                }
            } catch (e: UnknownHostException) {
                Logger.main()
                    .w(TAG,
                        "Stream reader caught UnknownHostException; probably internet connection lost; retry in hope connection will be restored soon: ${e.message}")
                lastException = e
            } catch (e: FileNotFoundException) {
                // FileNotFoundException and NotEnoughSpaceException are rethrown before the
                // IOException branch so that they are not retried here and reach the outer fatal
                // handling.
                throw e
            } catch (e: NotEnoughSpaceException) {
                throw e
            } catch (e: IOException) {
                Logger.main().e(TAG, "Stream reader caught exception; retry count $retryCount", e)
                lastException = e
            }
            retryCount++
        } while (retryCount <= maxRetryCount)
        // Every branch that falls through to retryCount++ has set lastException, so it is non-null
        // once the attempts are used up.
        throw lastException!!
    }

    /**
     * Copies the body into outputStream in chunks of downloadBuffer size, reporting each written
     * chunk to the progress observer, which may itself throw DownloadCancelledException.
     * Cancellation is checked before and after each write and returns without flushing. The output
     * stream is not closed here; downloadFile closes it through destContext.
     */
    private fun writeFile(
        body: ResponseBody,
        outputStream: FileOutputStream,
        progressObserver: ProgressObserver,
    ) {
        body.source().inputStream().use { stream ->
            while (true) {
                val br = stream.read(downloadBuffer)
                if (br == -1) break
                if (isCancelled() || isCurrentFileCancelled()) return
                outputStream.write(downloadBuffer, 0, br)
                if (isCancelled() || isCurrentFileCancelled()) return
                progressObserver.onBytesDownloaded(br)
            }
            // Flushes only after end-of-stream, never after a cancelled return.
            outputStream.flush()
        }
    }

    /**
     * @return true - wait was interrupted, false - normal
     * */
    private fun waitForSeconds(delaySec: Long): Boolean {
        // Sleep about delaySec seconds in 10 ms steps
        for (i in 0..delaySec * 100) {
            Thread.sleep(10L)

            if (isCurrentFileCancelled() || isCancelled()) {
                // got interrupted while sleeping
                Logger.main().v(TAG, "Cancel detected while sleeping for delay")
                return true
            }
        }
        return false
    }

    /**
     * Safe to call from any thread; interrupting the worker makes a pending Thread.sleep throw
     * InterruptedException.
     */
    fun cancel() {
        isCancelled.set(true)
        thread?.interrupt()
    }

    /**
     * Also true when the worker's interrupt flag is set without cancel(); Thread.sleep clears that
     * flag when it throws, so only the AtomicBoolean lasts.
     */
    fun isCancelled(): Boolean = isCancelled.get() || (thread?.isInterrupted == true)

    /**
     * Realm instances are bound to the thread that opens them, so the instance is opened here on
     * the worker thread and closed when the queue ends, even after an exception.
     */
    override fun run() {
        realm = mgr.realmInstance
        try {
            downloadFiles()
        } finally {
            realm.close()
        }
    }

    /** @return true if at least one file has been processed */
    private fun downloadFiles(): Boolean {
        var result = false
        var lastExceptionToEmit: Throwable? = null
        Logger.main().i(TAG, "File Downloader started")
        resetItems()
        NetworkUtil.logNetworkState()
        try {
            loop@ do {
                val downloadFile: FileDownloadModel? = getNextPendingFile()
                if (downloadFile == null) break

                // Assigned before anything else, because every status and emit helper reads
                // currentFileDownload.
                currentFileDownload = downloadFile
                try {
                    val destContext = when {
                        mutuallyExclusiveNull(downloadFile.destPath, downloadFile.destDirUri) -> {
                            when {
                                downloadFile.destPath != null -> {
                                    DestFileContext(downloadFile.destPath!!, downloadFile.isNeedScan)
                                }
                                downloadFile.destDirUri != null -> {
                                    val destDirUri = Uri.parse(downloadFile.destDirUri!!)
                                    DestUriContext(destDirUri, downloadFile.isNeedScan)
                                }
                                else -> throw IllegalStateException()
                            }
                        }
                        else -> throw IllegalStateException("Either destPath or destDirUri must be not null, but not both of them. $downloadFile")
                    }
                    // Stored in the field so the helpers and retry handlers share the destination
                    // of the current file.
                    this.destContext = destContext

                    // Runs before any file is touched; a failure here ends the whole queue.
                    checkWritePermissions()

                    when {
                        // After cancel(), each remaining pending record is marked cancelled in
                        // turn, which removes it from the pending query, until none is left or an
                        // exception ends the loop.
                        isCancelled() -> {
                            markFileCancelled()
                            continue@loop
                        }
                        else -> getOfflineModel(currentFileDownload)
                    }.run {
                        // With no usable offline copy the file is downloaded from the server;
                        // otherwise the local copy is used.
                        when (this) {
                            null -> downloadFileWithRetry()
                            else -> copyOfflineFile(this)
                        }
                    }
                    // Shared cancellation cleanup for both paths. emitStatusCancelled checks only
                    // that Realm is open, so the cancelled event is sent even though the other
                    // emitters stay silent once cancelled.
                    if (isCancelled() || isCurrentFileCancelled()) {
                        destContext.closeWithError(DownloadCancelledException())
                        emitStatusCancelled()
                    }
                    // Set even when the file was cancelled after processing started.
                    result = true
                } catch (e: HttpException) {
                    Logger.main().e(TAG, "HttpException caught " + e.code(), e)
                    lastExceptionToEmit = e
                    // A 401 is wrapped as UnknownHostException's counterpart UnauthorizedException
                    // and ends the queue, since later files would fail the same way; other HTTP
                    // codes only skip this file.
                    if (e.code() == HTTP_UNAUTHORIZED) {
                        emitStatusError(UnauthorizedException(e))
                        break@loop
                    } else emitStatusError(e)
                } catch (e: SSLHandshakeException) {
                    if (e.cause is CertificateException) {
                        Logger.main().e(TAG, "SSL pinning error on file: $currentFileDownload", e)
                        val err = SSLPinningException(e)
                        emitStatusError(err)
                        lastExceptionToEmit = err
                        break@loop
                    } else {
                        Logger.main().e(TAG, "SSL handshake failed on file $currentFileDownload", e)
                        emitStatusError(e)
                        lastExceptionToEmit = e
                    }
                } catch (e: SSLPeerUnverifiedException) {
                    Logger.main().e(TAG, "SSL pinning error on file: $currentFileDownload", e)
                    val err = SSLPinningException(e)
                    emitStatusError(err)
                    lastExceptionToEmit = err
                    break@loop
                } catch (e: IllegalStateException) {
                    Logger.main().e(TAG, "Exception caught", e)
                    emitStatusError(e)
                    lastExceptionToEmit = e
                    break@loop
                } catch (e: PermissionsNotGrantedException) {
                    Logger.main().e(TAG, "Exception caught", e)
                    emitStatusError(e)
                    lastExceptionToEmit = e
                    break@loop
                } catch (e: UnknownHostException) {
                    Logger.main()
                        .e(TAG, "UnknownHostException; propagating as NetworkConnectionError", e)
                    val err = NetworkConnectionError(e)
                    emitStatusError(err)
                    lastExceptionToEmit = err
                    break@loop
                } catch (e: SocketTimeoutException) {
                    Logger.main()
                        .e(TAG, "SocketTimeoutException; propagating as NetworkConnectionError", e)
                    val err = NetworkConnectionError(e)
                    emitStatusError(err)
                    lastExceptionToEmit = err
                } catch (e: FileNotFoundException) {
                    Logger.main()
                        .e(TAG, "FileNotFound caught; Deleting file $currentFileDownload", e)
                    // The error is emitted before the record is deleted, because the emitter reads
                    // currentFileDownload.
                    emitStatusError(e)
                    // Deleting the record keeps it from being reset and queued again. This branch
                    // does not set lastExceptionToEmit, so a run whose only failures were missing
                    // files still counts as successful.
                    realm.executeTransaction(deleteCurrentFileTransaction())
                } catch (e: NotEnoughSpaceException) {
                    Logger.main().e(TAG,
                        "NotEnoughSpaceException caught; Skipping file $currentFileDownload",
                        e)
                    emitStatusError(e)
                    lastExceptionToEmit = e
                } catch (e: Exception) {
                    Logger.main().e(TAG, "Exception caught", e)
                    emitStatusError(e)
                    lastExceptionToEmit = e
                }
            } while (true)
        } finally {
            // Chooses the finishing hook by whether any error was recorded; only the most recently
            // recorded error is passed on.
            if (lastExceptionToEmit == null) emitStatusFinishedSuccessfully()
            else emitStatusFinishedWithError(lastExceptionToEmit)

            Logger.main()
                .v(TAG, if (!isCancelled()) "All files processed" else "Download cancelled/interrupted")
            Logger.main().i(TAG, "Downloader finished")
        }
        return result
    }

    /**
     * Returns the oldest pending, uncancelled record by FIELD_QUEUED_AT. refresh() makes records
     * written by other threads visible to this thread's Realm.
     */
    private fun getNextPendingFile(): FileDownloadModel? {
        realm.refresh()
        val query = realm.where(FileDownloadModel::class.java)
        query.equalTo(FileDownloadModel::isCancelled.name, false)
        query.equalTo(FileDownloadModel::status.name, FileDownloadModel.Status.PENDING.name)
        query.sort(FileDownloadModel.FIELD_QUEUED_AT)
        return query.findFirst()
    }

    /**
     * Used as the files-left count in every event; the current file is counted only while its
     * status is still PENDING.
     */
    private fun getFilesLeftCount(): Int {
        realm.refresh()
        val query = realm.where(FileDownloadModel::class.java)
        query.equalTo(FileDownloadModel::isCancelled.name, false)
        query.equalTo(FileDownloadModel::status.name, FileDownloadModel.Status.PENDING.name)
        return query.findAll().size
    }

    /**
     * Returns an offline copy only when a record matches the remote path, its status is AVAILABLE,
     * and the local file exists and is readable; any other case returns null, which selects a
     * server download.
     */
    private fun getOfflineModel(downloadFile: FileDownloadModel?): FileOfflineModel? {
        if (isCancelled()) return null
        if (downloadFile == null) return null
        realm.refresh()
        val query = realm.where(FileOfflineModel::class.java)
        query.equalTo(FileOfflineModel::remotePath.name, downloadFile.sourcePath)
        val offlineModel = query.findFirst()
        if (offlineModel == null) {
            Logger.main().v(TAG, "Local offline model not found")
            return null
        }
        if (offlineModel.status != FileOfflineModel.Status.AVAILABLE.name) {
            Logger.main()
                .v(TAG, "Local offline model found, but status is not AVAILABLE: $offlineModel")
            return null
        }
        val offlineFile = File(offlineModel.localPath)
        if (!offlineFile.exists() || !offlineFile.canRead()) {
            Logger.main().v(TAG,
                "Local offline model found, but file does not exist or can't be read: $offlineModel")
            return null
        }
        Logger.main().v(TAG, "Local offline file found: $offlineModel")
        return offlineModel
    }


    /**
     * Resolves the mime type in order: the cached FileItemModel, then the file extension, then
     * server metadata (remote files only). Example: "report.pdf" with no cached item gives
     * "application/pdf" from MimeTypeMap; "README" has an empty extension, so a remote file falls
     * through to getMetadata and a local one returns null.
     */
    private fun getMimeType(isLocal: Boolean): String? {
        realm.refresh()
        val query = realm.where(FileItemModel::class.java)
        query.equalTo(FileItemModel::path.name, currentFileDownload.sourcePath)
        val fim = query.findFirst()
        var mimeType = fim?.mimeType
        if (mimeType == null) {
            val mimeMap = MimeTypeMap.getSingleton()
            mimeType = mimeMap.getMimeTypeFromExtension(File(currentFileDownload.sourcePath).extension)
            if (mimeType == null) {
                if (!isLocal) {
                    val evsatroService = FileManager.browser.evsatroService
                    mimeType = evsatroService.getMetadata(mgr.token,
                        currentFileDownload.sourcePath,
                        false,
                        limit = 1,
                        offset = 0).withRetry().blockingGet().mimeType
                }
            }
        }
        return mimeType
    }

    private fun resetItems() {
        // Refreshes first so the transaction sees records written by other threads.
        realm.refresh()
        realm.executeTransaction(InternalDownloaderLogCallback())
    }

    /**
     * Like the other status updaters, this one skips the write when the downloader is cancelled or
     * the record was deleted, so a cancelled file keeps its last stored status.
     */
    private fun updateDownloadingFileStatusStart() {
        if (isCancelled()) return
        if (!currentFileDownload.isValid) return
        realm.executeTransaction {
            currentFileDownload.status = FileDownloadModel.Status.DOWNLOADING.name
            currentFileDownload.progress = 0f
            Logger.main().d(TAG, "File status changed: $currentFileDownload")
        }
    }

    private fun updateDownloadingFileProgress(progressValue: Float) {
        if (isCancelled()) return
        if (!currentFileDownload.isValid) return
        realm.executeTransaction {
            currentFileDownload.progress = progressValue
            Logger.main().d(TAG, "File progress changed: $currentFileDownload")
        }
    }

    private fun updateDownloadingFileStatusDone(version: Long) {
        if (isCancelled()) return
        if (!currentFileDownload.isValid) return
        realm.executeTransaction {
            currentFileDownload.progress = 1f
            currentFileDownload.status = FileDownloadModel.Status.DONE.name
            currentFileDownload.doneAt = System.currentTimeMillis()
            currentFileDownload.version = version
            Logger.main().d(TAG, "File status changed: $currentFileDownload")
        }
    }

    private fun updateDownloadingFileStatusFinalized() {
        if (isCancelled()) return
        if (!currentFileDownload.isValid) return
        realm.executeTransaction {
            currentFileDownload.status = FileDownloadModel.Status.FINALIZED.name
            Logger.main().d(TAG, "File status changed: $currentFileDownload")
        }
    }

    /**
     * An ERROR status never overwrites DONE or FINALIZED unless forceReset is true.
     */
    private fun markFileErroneous(forceReset: Boolean) {
        if (isCancelled()) return
        if (!currentFileDownload.isValid) return
        val notToBeChanged = arrayOf(FileDownloadModel.Status.DONE.name, FileDownloadModel.Status.FINALIZED.name)
        if (currentFileDownload.status !in notToBeChanged || forceReset) {
            realm.executeTransaction {
                currentFileDownload.status = FileDownloadModel.Status.ERROR.name
                Logger.main().w(TAG, "File status changed to erroneous: $currentFileDownload")
            }
        }
    }

    /**
     * Counts a closed Realm or a deleted record as cancelled. Each call refreshes Realm so that an
     * isCancelled flag set from another thread is seen; writeFile calls it twice per chunk.
     */
    private fun isCurrentFileCancelled(): Boolean {
        val cancelled = if (!realm.isClosed) {
            realm.refresh()
            if (!currentFileDownload.isValid) true else currentFileDownload.isCancelled
        } else true
        if (cancelled) {
            Logger.main().v(TAG, "Current file download cancelled")
        }
        return cancelled
    }

    /**
     * Unlike the other updaters, this one does not check isCancelled(), because downloadFiles
     * calls it exactly when the downloader is cancelled.
     */
    private fun markFileCancelled() {
        if (!currentFileDownload.isValid) return
        realm.executeTransaction {
            currentFileDownload.isCancelled = true
            Logger.main().d(TAG, "File marked as cancelled: $currentFileDownload")
        }
    }

    /**
     * Silent once the downloader or this file is cancelled, or when the record was deleted.
     */
    private fun emitStatusInProgress(progress: Float) {
        if (isCancelled()) return
        if (isCurrentFileCancelled()) return
        if (!currentFileDownload.isValid) return
        // Across the emitters, the third argument is true only in emitStatusDone and the fourth
        // only in emitStatusCancelled; only emitStatusError passes a non-null error.
        emitStatus(DownloaderEvent(currentFileDownload.sourcePath,
            progress,
            false,
            false,
            null,
            getFilesLeftCount()))
    }

    private fun emitStatusCancelled() {
        if (realm.isClosed) return
        if (!currentFileDownload.isValid) return
        emitStatus(DownloaderEvent(currentFileDownload.sourcePath,
            currentFileDownload.progress,
            false,
            true,
            null,
            getFilesLeftCount()))
    }

    private fun emitStatusDone() {
        if (isCancelled()) return
        if (isCurrentFileCancelled()) return
        if (!currentFileDownload.isValid) return
        emitStatus(DownloaderEvent(currentFileDownload.sourcePath,
            1f,
            true,
            false,
            null,
            getFilesLeftCount()))
    }

    private fun emitStatusError(error: Throwable?) {
        if (isCancelled()) return
        if (isCurrentFileCancelled()) return
        if (!currentFileDownload.isValid) return
        emitStatus(DownloaderEvent(currentFileDownload.sourcePath,
            currentFileDownload.progress,
            false,
            false,
            error,
            getFilesLeftCount()))
    }

    private fun emitStatusFinishedSuccessfully() {
    }

    private fun emitStatusFinishedWithError(error: Throwable) {
    }

    /**
     * Events are pushed from the worker thread, so subscribers receive them on that thread unless
     * they switch schedulers.
     */
    private fun emitStatus(downloaderEvent: DownloaderEvent) {
        statusSubj.onNext(downloaderEvent)
    }

    /**
     * After this runs, currentFileDownload is invalid; the isValid guards in the helpers keep them
     * from touching it until the next iteration assigns a new record.
     */
    private fun deleteCurrentFileTransaction() =
        Realm.Transaction {
            currentFileDownload.deleteFromRealm()
        }

    /**
     * Inner class so it can call the outer progress updaters. It writes progress and emits an
     * event only when the running total crosses into a new 500 KiB segment, rather than on every
     * chunk. Example: with a 2,000,000-byte length and 16,384-byte chunks, the 32nd chunk brings
     * the total to 524,288 bytes, which is segment 1, and reports progress of about 0.262.
     */
    inner class ProgressObserver(private val contentLength: Long) {
        private var previousProgressSegment: Long = 0
        /**
         * Read by readAndSaveContentWithRetry as the resume offset for the next Range request.
         */
        var totalBytesDownloaded: Long = 0

        fun onBytesDownloaded(bytesLength: Int) {
            totalBytesDownloaded += bytesLength
            val progressSegment = totalBytesDownloaded / PROGRESS_SEGMENT_SIZE
            if (progressSegment > previousProgressSegment) {
                val progressValue = totalBytesDownloaded.toFloat() / contentLength
                Logger.main().v(TAG, "Progress $progressValue")
                updateDownloadingFileProgress(progressValue)
                emitStatusInProgress(progressValue)
                previousProgressSegment = progressSegment
            }
            // Aborts the write through an exception so that readAndSaveContentWithRetry and
            // downloadFileWithRetry take their cancellation paths.
            if (isCancelled() || isCurrentFileCancelled()) {
                throw DownloadCancelledException()
            }
        }
    }

    fun getThread(): Thread? = thread

    /**
     * Must be given the thread that executes run() for cancel() to interrupt the worker and for
     * isCancelled() to see its interrupt flag.
     */
    fun setThread(thread: Thread?) {
        this.thread = thread
    }

    companion object {
        private const val TAG = "FsDnLdrInt"

        @JvmStatic
        fun resetItemsTransaction(transactionRealm: Realm) {
            val query = transactionRealm.where(FileDownloadModel::class.java)
            query.`in`(FileDownloadModel::status.name,
                arrayOf(FileDownloadModel.Status.ERROR.name, FileDownloadModel.Status.DOWNLOADING.name))
            for (model in query.findAll()) {
                val oldStatus = model.status
                model.status = FileDownloadModel.Status.PENDING.name
                Logger.main().v(TAG, "FileDownloadModel status was reset from $oldStatus to pending: $model")
            }
        }
        /**
         * 500 × 1024 = 512,000 bytes per progress step.
         */
        private const val PROGRESS_SEGMENT_SIZE = 500 * 1024
    }
}
