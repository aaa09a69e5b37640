/*
 * Downloads a list of photo items to a file path or to a document Uri and reports progress as a
 * stream of DownloadStatus values to one RxJava subscriber. subscribe stores the emitter, checks
 * write access, emits a starting status and then runs downloadFiles synchronously on the
 * subscribing thread. Each item passes through downloadFileWithRetry, then downloadFile (which
 * fetches metadata and the content link), then readAndSaveContentWithRetry (a ranged, resumable
 * read) and writeFile, with a ProgressObserver turning byte counts into progress events. The
 * emitter, currentItem, currentStatus, the read buffer and destContext are shared by all these
 * steps, so one instance serves one subscription at a time. Disposing the emitter cancels the run,
 * and it ends with exactly one onComplete or onError.
 */
package com.evsatro.cloudikephotos.core.download

import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
import com.evsatro.cloudikephotos.core.utils.addNotNull
import com.evsatro.cloudikephotos.core.utils.checkPermissions
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.HttpException
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The private primary constructor takes a ready DestContext, and the two public constructors below
 * build a file-path or Uri context from their arguments.
 */
class DownloaderOnSubs private constructor(
        private val photoList: List<PhotoItem>,
        private val destContext: DestContext,
        private val isFamily: Boolean,
        private val db: PhotoDatabase,
) : ObservableOnSubscribe<DownloadStatus> {

    companion object {
        /**
         * Progress is emitted only when the running byte total crosses a multiple of this size.
         * For example, with 51,200-byte reads the first event comes after 10 reads, at 512,000
         * bytes.
         */
        private const val PROGRESS_SEGMENT_SIZE = 512000 // 500 Kb
    }

    constructor(
            photoList: List<PhotoItem>,
            destPath: String,
            overwrite: Boolean,
            isFamily: Boolean,
            db: PhotoDatabase
    ) : this(photoList, DestFileContext(destPath, overwrite, isFamily), isFamily, db)
    constructor(
            photoList: List<PhotoItem>,
            destUri: Uri,
            overwrite: Boolean,
            isFamily: Boolean,
            db: PhotoDatabase
    ) : this(photoList, DestUriContext(destUri, overwrite, isFamily), isFamily, db)

    /**
     * This is assigned first thing in subscribe. isCancelled and every emit method read it, so
     * none of them may run before subscribe.
     */
    private lateinit var emitter: ObservableEmitter<DownloadStatus>
        private set

    /**
     * The first emitStatus in subscribe initializes this. Every later status is a copy of it with
     * one field changed.
     */
    private lateinit var currentStatus: DownloadStatus

    private val httpClient by lazy { createHttpClient() }
    /**
     * The logging client serves the metadata call. The body download uses the client without a
     * logger below.
     */
    private val evsatroService: EvsatroService by lazy {
        PhotoManager.retrofitBuilder.client(httpClient).build().create(EvsatroService::class.java)
    }
    private val httpClientWithoutLogger by lazy { createHttpClientWithoutLogger() }
    private val evsatroServiceWithoutLogger: EvsatroService by lazy {
        PhotoManager.retrofitBuilder.client(httpClientWithoutLogger).build().create(EvsatroService::class.java)
    }
    /**
     * Holds the parent of each external files dir and of the internal files dir, so a destination
     * under any of them counts as app-specific storage that needs no permission.
     */
    private val appDirs: List<String> by lazy {
        mutableListOf<String>().apply {
            addAll(PhotoManager.context.getExternalFilesDirs(null).filterNotNull().mapNotNull { it.parent })
            addNotNull(PhotoManager.context.filesDir.parent)
            Logger.main().v(TAG, "App dirs are: $this")
        }
    }
    /**
     * One 51,200-byte buffer is reused for every read of every file.
     */
    private val downloadBuffer by lazy { ByteArray(1024 * 50) }
    /**
     * These are the delays in seconds before retry n, read at index n-1. maxRetryCount is 5, so
     * each retry loop makes up to 6 attempts and waits 3, 6, 10, 14 and 18 s between them.
     */
    private val timeouts = listOf(3L, 6L, 10L, 14L, 18L)
    private val maxRetryCount = timeouts.size
    /**
     * downloadFiles sets this on each iteration. The download steps and log lines read it.
     */
    private lateinit var currentItem: PhotoItem
    private val TAG = "PhDownloader${tagSuffix(isFamily)}"

    /**
     * Logs request and response lines only, so streamed bodies are not read by the logger.
     */
    private fun createHttpClient(): OkHttpClient = PhotoManager.httpClientBuilder
        .addInterceptor(
            HttpLoggingInterceptor { message -> Logger.main().v(TAG, message) }
                .setLevel(HttpLoggingInterceptor.Level.BASIC)
        )
        .build()

    /**
     * The body is streamed through this client.
     */
    private fun createHttpClientWithoutLogger(): OkHttpClient = PhotoManager.httpClientBuilder.build()

    /**
     * Returns true for Uri destinations. For file paths it picks the permissions the path needs
     * from its location and the Android version. On R and above, a path outside app dirs without
     * storage-manager access throws out of subscribe. On Q it emits onError and returns false
     * unless legacy storage applies. If a required permission is not granted, it emits
     * PermissionsNotGrantedException and returns false.
     */
    private fun checkWritePermissions(): Boolean {
        if (destContext !is DestFileContext) return true

        Logger.main().v(TAG, "Checking access to ${destContext.destPath}")
        val permissions = if (appDirs.any { destContext.destPath.startsWith(it) }) {
            Logger.main().v(TAG, "App tries to write to app-specific directory, no permissions required")
            listOf()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Scoped storage is always enforced
            if (Environment.isExternalStorageManager() || Environment.isExternalStorageManager(File(destContext.destPath))) {
                listOf()
            } else {
                throw IllegalStateException("Direct file path is not allowed when scoped storage is enforced")
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage is enforced by default and can be opted-out (using old access rights or manage storage permission)
            if (Environment.isExternalStorageLegacy() || Environment.isExternalStorageLegacy(File(destContext.destPath))) {
                Logger.main().v(TAG, "App is opted-out from scoped storage")
                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                emitter.onError(IllegalStateException("Direct file path is not allowed when scoped storage is enforced"))
                return false
            }
        } else {
            Logger.main().v(TAG, "App is running on pre- scope-storage device and tries to write outside of app-specific dir")
            listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        val ret = checkPermissions(PhotoManager.context, permissions)
        if (!ret) {
            Logger.main().e(TAG, "One or more permissions denied: $permissions")
            emitter.onError(PermissionsNotGrantedException(permissions))
        }
        return ret
    }

    /**
     * blockingGet wraps checked exceptions in RuntimeException, so this returns the cause to let
     * the typed catches match it. An exception with no cause, such as a plain HttpException, is
     * returned unchanged.
     */
    private fun unwrapCause(ex: RuntimeException): Throwable {
        val cause = ex.cause
        return if (cause == null) {
            ex
        } else {
            Logger.main().v(TAG, "downloadFileWithRetry() unwrapping exception $ex to ${ex.cause}")
            cause
        }
    }

    /**
     * Emits the start status and a 0 progress, then resolves the item's content URL into a file
     * name, MIME type and download link. The name and type initialize the destination before any
     * byte is written. Both the offline check and a missing link throw exceptions that
     * downloadFileWithRetry treats as fatal rather than retryable.
     */
    private fun downloadFile() {
        Logger.main().v(TAG, "Start downloading file $currentItem")
        updateDownloadingFileStatusStart()
        emitStatusStart()
        emitStatusInProgress(0f)
        var contentLink: String? = null
        if (!NetworkMonitor.networkState.connected) {
            throw UnknownHostException("No internet connection")
        }
        val resp = evsatroService.getPhotoItemContent(
                currentItem.contentUrl!!, PhotoManager.token
        ).blockingGet()
        Logger.main().v(TAG, resp.toString())
        if (destContext is DestFileContext) destContext.initFilePaths(resp.fileName)
        if (destContext is DestUriContext) destContext.initDocFiles(resp.fileName, resp.mimeType)

        contentLink = resp.links?.data?.href
        if (contentLink.isNullOrBlank()) {
            throw Exception("No content link provided by backend")
        }

        // A cancellation here returns before the content is read. downloadFiles then closes the
        // destination with an error.
        if (isCancelled() || isCurrentFileCancelled()) return

        // A failed read only closes the destination with the error; otherwise it is finalized
        var readError: Exception? = null
        // On success the destination is closed, finalized and handed to the scanner in that order.
        // On failure it is only closed with the error, which is rethrown for the retry logic.
        try {
            readAndSaveContentWithRetry(contentLink)
        } catch (ex: Exception) {
            readError = ex
            throw ex
        } finally {
            if (readError == null) {
                destContext.closeStream()
                destContext.finishWriting()
                destContext.passToScanner()
            } else {
                destContext.closeWithError(readError)
            }
        }
    }

    /**
     * Retries transient failures: HTTP codes other than 401 and 404, SSL handshakes not caused by
     * a CertificateException, socket timeouts and other IOExceptions. Fatal failures close the
     * destination and rethrow, which stops downloadFiles for the whole list. A cancellation
     * returns quietly. The catch order matters because the SSL, timeout and unknown-host
     * exceptions are all IOExceptions and would otherwise fall into the generic IOException
     * branch.
     */
    private fun downloadFileWithRetry() {
        var retries: Int = 0
        var lastException: Exception? = null
        do {
            try {
                try {
                    if (retries > 0) {
                        val delaySecs = timeouts[retries - 1]
                        Logger.main().w(TAG, "Delay retry by $delaySecs second(s) for photo $currentItem")
                        // A cancel during the delay ends this item without an error.
                        if (waitForSeconds(delaySecs)) return
                    }
                    downloadFile()
                    return // Only way to break from the cycle if successful
                } catch (ex: RuntimeException) {
                    // Unwraps before the outer catches run so that they see the real exception
                    // type.
                    throw unwrapCause(ex)
                }
            } catch (ex: HttpException) {
                when (val code = ex.code()) {
                    401, 404 -> {
                        Logger.main().e(TAG, "HttpException ($code) caught for photo $currentItem", ex)
                        // Inside the loop retries never exceeds maxRetryCount, so this passes
                        // false. Only the post-loop call passes true.
                        markFileErroneous(retries > maxRetryCount)
                        destContext.closeWithError(ex)
                        emitStatusError(ex)
                        throw ex
                    }
                    else -> {
                        Logger.main().e(TAG, "HttpException ($code) caught for file $currentItem", ex)
                    }
                }
                lastException = ex
            } catch (ex: SSLPeerUnverifiedException) {
                Logger.main().e(TAG, "SSL pinning error on file: $currentItem", ex)
                markFileErroneous(retries > maxRetryCount)
                destContext.closeWithError(ex)
                throw ex
            } catch (ex: SSLHandshakeException) {
                if (ex.cause is CertificateException) {
                    Logger.main().e(TAG, "SSL error on file: $currentItem", ex)
                    markFileErroneous(retries > maxRetryCount)
                    destContext.closeWithError(ex)
                    throw ex
                } else {
                    Logger.main().e(TAG, "SSLHandshakeException on file: $currentItem", ex)
                }
                lastException = ex
            } catch (ex: DownloadCancelledException) {
                Logger.main().v(TAG, "Download cancelled for file $currentItem")
                destContext.closeWithError(ex)
                return
            } catch (ex: SaveFileException) {
                Logger.main().e(TAG, "Error saving local file: $currentItem", ex)
                markFileErroneous(retries > maxRetryCount)
                destContext.closeWithError(ex)
                emitStatusError(ex)
                throw ex
            } catch (ex: SocketTimeoutException) {
                Logger.main().e(TAG, "SocketTimeoutException caught for file $currentItem", ex)
                lastException = ex
            } catch (ex: UnknownHostException) {
                Logger.main().e(TAG, "UnknownHostException caught for file $currentItem", ex)
                markFileErroneous(retries > maxRetryCount)
                destContext.closeWithError(ex)
                emitStatusError(ex)
                throw ex
            } catch (ex: IOException) {
                Logger.main().e(TAG, "IOException caught for file $currentItem", ex)
                lastException = ex
            } catch (ex: Exception) {
                Logger.main().e(TAG, "Exception caught for file $currentItem; ${ex.message}", ex)
                markFileErroneous(retries > maxRetryCount)
                destContext.closeWithError(ex)
                emitStatusError(ex)
                throw ex
            }
            retries++
        } while (retries <= maxRetryCount)
        // If we got here, then all retries failed
        lastException?.let {
            markFileErroneous(retries > maxRetryCount)
            destContext.closeWithError(it)
            emitStatusError(it)
            throw it
        }
    }

    private fun updateDownloadingFileStatusStart() {
        if (isCancelled()) return
    }

    private fun updateDownloadingFileStatusDone() {
        if (isCancelled()) return
    }

    private fun updateDownloadingFileStatusFinalized() {
        if (isCancelled()) return
    }

    private fun updateDownloadingFileProgress(progress: Float) {
        if (isCancelled()) return
    }

    private fun markFileErroneous(lastAttempt: Boolean) {
        if (isCancelled()) return
    }

    private fun markFileCancelled() {
    }

    /**
     * Polls for cancellation every 10 ms and returns true as soon as it is seen. The inclusive
     * range runs seconds*100+1 times, so 3 s gives 301 sleeps of about 10 ms each.
     */
    private fun waitForSeconds(seconds: Long): Boolean {
        for (x in 0L..(seconds * 100L)) {
            Thread.sleep(10L)
            if (isCurrentFileCancelled() || isCancelled()) {
                Logger.main().v(TAG, "Cancel detected while sleeping for delay")
                return true
            }
        }
        return false
    }

    /**
     * Each retry asks for the bytes from the count already written onward. The first attempt sends
     * "bytes=0-". If a retry after 1,000,000 written bytes gets a 206 reply, writing continues at
     * that point and the observer keeps counting from 1,000,000. Any other success reply resets
     * the observer and closes the stream written so far.
     */
    private fun readAndSaveContentWithRetry(contentLink: String) {
        var retries: Int = 0
        var fileLoader: ProgressObserver? = null
        var lastException: Throwable? = null
        do {
            try {
                if (retries > 0) {
                    val delaySecs = timeouts[retries - 1]
                    Logger.main().w(TAG, "Delay retry by $delaySecs second(s) for reading response stream")
                    // A cancel during the delay becomes an exception, since the caller must unwind
                    // through downloadFile's cleanup.
                    if (waitForSeconds(delaySecs)) throw DownloadCancelledException()
                }
                val bytesDownloadedSoFar = fileLoader?.totalBytesDownloaded ?: 0L
                Logger.main().v(TAG, "Bytes downloaded so far: $bytesDownloadedSoFar")
                val request = evsatroServiceWithoutLogger.downloadFile(
                        "bytes=$bytesDownloadedSoFar-", contentLink
                )
                // Applies the same unwrapping as unwrapCause. A RuntimeException with no cause is
                // rethrown as it is.
                val response = try {
                    request.blockingGet()
                } catch (ex: RuntimeException) {
                    val cause = ex.cause ?: throw ex
                    Logger.main().v(TAG, "readAndSaveContentWithRetry() unwrapping exception $ex to ${ex.cause}")
                    throw cause
                }
                if (!response.isSuccessful) throw HttpException(response)
                val body = response.body()!!

                // Progress is tracked anew unless the server resumed with a partial response
                if (fileLoader == null || response.code() != 206) {
                    Logger.main().v(TAG, "Initializing progress observer; content length: ${body.contentLength()}")
                    fileLoader = ProgressObserver(body.contentLength())
                }

                // The server ignored the range and sent the whole body, so the bytes already
                // appended cannot be kept.
                if (bytesDownloadedSoFar > 0 && response.code() != 206) {
                    Logger.main().v(TAG, "We've expected code 206, but received ${response.code()}. Closing output file stream.")
                    destContext.closeStream()
                }

                if (isCancelled() || isCurrentFileCancelled()) {
                    body.close()
                    throw DownloadCancelledException()
                }

                // use closes the response body after the copy. writeFile leaves the destination
                // stream open for downloadFile to close.
                body.use { it.writeFile(destContext.getStream(), fileLoader) }
                emitStatusInProgress(1f)
                updateDownloadingFileStatusDone()
                emitStatusDone()
                return // Only way to break from the cycle if successful
            } catch (ex: HttpException) {
                lastException = ex
                // 401 and 404 are not retried. They go up to downloadFileWithRetry, which fails
                // the whole run.
                if (ex.code() == 401 || ex.code() == 404) {
                    Logger.main().w(TAG, "Stream reader caught HttpException ${ex.code()}; need to skip the file")
                    throw ex
                } else Logger.main().e(TAG, "Stream reader caught HttpException (${ex.code()}) : ${ex.message}", ex)
            } catch (ex: SSLPeerUnverifiedException) {
                Logger.main().e(TAG, "SSL pinning error on file: $currentItem", ex)
                throw ex
            } catch (ex: SSLHandshakeException) {
                lastException = ex
                if (ex.cause is CertificateException) {
                    Logger.main().e(TAG, "SSL pinning error on file: $currentItem", ex)
                    throw ex
                } else Logger.main().e(TAG, "SSLHandshakeException on file: $currentItem", ex)
            } catch (ex: UnknownHostException) {
                // Unlike the metadata step, a lost host here is retried.
                Logger.main().w(TAG, "Stream reader caught UnknownHostException; probably internet connection lost; retry in hope connection will be restored soon: ${ex.message}")
                lastException = ex
            } catch (ex: SocketTimeoutException) {
                Logger.main().e(TAG, "SocketTimeoutException caught for file $currentItem", ex)
                lastException = ex
            } catch (ex: IOException) {
                lastException = ex
                Logger.main().e(TAG, "Stream reader caught exception; retry count $retries", ex)
            }
            retries++
        } while (retries <= maxRetryCount)
        // If we got here, then all retries failed
        lastException?.let { ex ->
            throw ex
        }
    }

    /**
     * Copies the body in buffer-sized chunks and checks for cancellation before and after each
     * write, so a cancel stops at most one chunk later. The byte count is reported only after the
     * chunk is written.
     */
    private fun ResponseBody.writeFile(stream: FileOutputStream, fileLoader: ProgressObserver?) {
        byteStream().use { input ->
            while (true) {
                val len = input.read(downloadBuffer)
                if (len == -1) break
                if (isCancelled() || isCurrentFileCancelled()) throw DownloadCancelledException()
                stream.write(downloadBuffer, 0, len)
                if (isCancelled() || isCurrentFileCancelled()) throw DownloadCancelledException()
                fileLoader?.onBytesDownloaded(len)
            }
            stream.flush()
        }
    }

    /**
     * An inner class, so it can use TAG and the emit methods of the downloader.
     */
    inner class ProgressObserver(private val contentLength: Long) {
        private var previousProgressSegment = 0L
        var totalBytesDownloaded = 0L

        /**
         * Example: with a contentLength of 2,000,000, the call that brings the total to 512,000
         * moves the segment from 0 to 1 and emits 0.256. No further event comes until 1,024,000.
         */
        fun onBytesDownloaded(bytes: Int) {
            totalBytesDownloaded += bytes
            val currentProgressSegment = totalBytesDownloaded / PROGRESS_SEGMENT_SIZE
            if (currentProgressSegment > previousProgressSegment) {
                val progress = totalBytesDownloaded.toFloat() / contentLength
                Logger.main().v(TAG, "Progress $progress")
                updateDownloadingFileProgress(progress)
                emitStatusInProgress(progress)
                previousProgressSegment = currentProgressSegment
            }
            if (isCancelled() || isCurrentFileCancelled()) throw DownloadCancelledException()
        }

    }

    /**
     * Processes the items in order. Items with no backendId are skipped, and after a cancel all
     * remaining items are skipped. The first exception that escapes downloadFileWithRetry ends the
     * loop. SSL pinning-type failures are wrapped in SSLPinningException. The finally block sends
     * onError with the stored error or onComplete. Returns true once any item has passed
     * downloadFileWithRetry without throwing.
     */
    private fun downloadFiles(): Boolean {
        var error: Throwable? = null
        var isSuccess = false
        Logger.main().i(TAG, "File Downloader started")
        try {
            for (cw in photoList) {
                currentItem = cw

                if (cw.backendId == null) {
                    Logger.main().e(TAG, "Photo item has no backend id, skipping $currentItem")
                    continue
                } else if (isCancelled()) {
                    markFileCancelled()
                    continue
                }
                downloadFileWithRetry()
                // downloadFileWithRetry returns quietly on cancel, so the destination is closed
                // with an error here.
                if (isCancelled() || isCurrentFileCancelled()) {
                    destContext.closeWithError(DownloadCancelledException())
                    emitStatusCancelled()
                }
                isSuccess = true
            }
        } catch (ex: HttpException) {
            error = ex
        } catch (ex: SSLPeerUnverifiedException) {
            Logger.main().e(TAG, "SSL pinning error on file: $currentItem", ex)
            error = SSLPinningException(ex)
        } catch (ex: SSLHandshakeException) {
            if (ex.cause is CertificateException) {
                Logger.main().e(TAG, "SSL pinning error on file: $currentItem", ex)
                error = SSLPinningException(ex)
            } else {
                Logger.main().e(TAG, "SSL handshake failed on file $currentItem", ex)
                error = ex
            }
        } catch (ex: Exception) {
            error = ex
        } finally {
            Logger.main().v(TAG, if (isCancelled()) "Download cancelled/interrupted" else "All files processed")
            error?.let { emitStatusFinishedWithError(it) } ?: emitStatusFinishedSuccessfully()
            Logger.main().i(TAG, "Downloader finished")
        }
        return isSuccess
    }

    /**
     * Records the status as the base for the next copy before sending it.
     */
    private fun emitStatus(status: DownloadStatus) {
        Logger.main().d(TAG, "Emitting download status: $status")
        currentStatus = status
        emitter.onNext(status)
    }
    private fun emitStatusStart() {
        if (isCancelled() || isCurrentFileCancelled()) return
        emitStatus(currentStatus.copy(currentPhotoProgress = 0f))
    }
    private fun emitStatusInProgress(progress: Float) {
        if (isCancelled() || isCurrentFileCancelled()) return
        emitStatus(currentStatus.copy(currentPhotoProgress = progress))
    }

    /**
     * Appends the finished file path or document Uri to the list of done targets. The casts hold
     * because subscribe built the target list type to match destContext, and it relies on docFile
     * being set by the time the item is written.
     */
    private fun emitStatusDone() {
        if (isCancelled() || isCurrentFileCancelled()) return
        val downloadedTargets = when (destContext) {
            is DestFileContext -> {
                val pathList = (currentStatus.downloadedTargets as DownloadedPaths).pathList
                DownloadedPaths(pathList + destContext.getDestFilePath())
            }
            is DestUriContext -> {
                val uriList = (currentStatus.downloadedTargets as DownloadedUris).uriList
                DownloadedUris(uriList + destContext.docFile!!.uri)
            }
        }
        emitStatus(currentStatus.copy(downloadedTargets = downloadedTargets))
    }
    private fun emitStatusCancelled() {}
    private fun emitStatusError(t: Throwable) {}
    private fun emitStatusFinishedSuccessfully() = emitter.onComplete()
    private fun emitStatusFinishedWithError(t: Throwable) = emitter.onError(t)

    private fun isCurrentFileCancelled(): Boolean = false
    /**
     * A cancel means the subscriber disposed the emitter.
     */
    private fun isCancelled(): Boolean = emitter.isDisposed

    /**
     * RxJava calls this for each subscriber. It blocks until every item is processed, so it needs
     * a background scheduler. The first status carries the list size, zero progress and an empty
     * target list matching the destination type.
     */
    override fun subscribe(e: ObservableEmitter<DownloadStatus>) {
        emitter = e
        if (!checkWritePermissions()) return

        val max = photoList.size
        val downloadedTargets = when (destContext) {
            is DestFileContext -> DownloadedPaths(listOf())
            is DestUriContext -> DownloadedUris(listOf())
        }
        emitStatus(DownloadStatus(max, 0f, downloadedTargets))
        downloadFiles()
    }
}
