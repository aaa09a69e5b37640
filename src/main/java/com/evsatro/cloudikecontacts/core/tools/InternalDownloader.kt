/*
 * Downloads one remote file to a local path through the REST service, using two nested retry loops
 * and cooperative cancellation. download() runs the outer loop in downloadFileWithRetry. Each
 * outer pass opens a fresh stream holder and runs the inner loop in readAndSaveContentWithRetry,
 * which requests the file, opens the local file and copies the body through writeFile. Both loops
 * wait 3, 6, 10, 14 and 18 seconds between attempts and poll interruptedController, so a cancel
 * ends waits, copying and progress updates. Errors treated as final delete the partial local file
 * and propagate, and download() turns any exception into false.
 */
package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.rest.EvsatroService
import com.evsatro.cloudikecontacts.rest.blockingGetUnwrap
import com.evsatro.cloudikelog.Logger
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Ref

class InternalDownloader(
    val remotePath: String,
    private var localPath: String,
    val interruptedController: InterruptedController,
) {
    companion object {
        private const val TAG = "InternalDownloader"
        private const val TEMP_FILE_EXT = ".DNL"
        private const val PROGRESS_SEGMENT_SIZE = 500 * 1024//bytes
    }

    // Client with header-level logging and 20 second timeouts
    private val httpClientWithoutLogger by lazy {
        val builder = ContactManager.httpClientBuilder
        val loggingInterceptor = HttpLoggingInterceptor { Logger.main().v(TAG, it) }
        loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        builder.addInterceptor(loggingInterceptor)
        builder.connectTimeout(20L, TimeUnit.SECONDS)
        builder.readTimeout(20L, TimeUnit.SECONDS)
        // With OkHttp's own connection retry off, a failed connection comes back as an exception,
        // which the retry loops in this class count and delay.
        builder.retryOnConnectionFailure(false)
        builder.build()
    }

    /**
     * Only readAndSaveContentWithRetry calls this service, so both lazy values are first built on
     * the first download attempt.
     */
    private val evsatroServiceWithoutLogger by lazy {
        val builder = ContactManager.retrofitBuilder
        builder.client(httpClientWithoutLogger)
        builder.build().create(EvsatroService::class.java)
    }

    /**
     * A null path is only logged. The result of File.delete is ignored, so a file that does not
     * exist is not an error.
     */
    private fun deleteLocalFile(filePath: String?) {
        if (filePath == null) {
            Logger.main().v(TAG, "File path not specified for deletion, skipping")
            return
        }
        Logger.main().v(TAG, "Deleting local downloaded file: $filePath")
        val file = File(filePath)
        file.delete()
    }

    @Throws(IOException::class)
    private fun downloadFile() {
        // A mutable holder lets the inner loop close and replace the stream when a resume gets a
        // non-206 answer. This finally still closes whichever stream was opened last, even when
        // the inner loop throws.
        val outputStream = Ref.ObjectRef<FileOutputStream?>()
        try {
            remotePath.readAndSaveContentWithRetry(outputStream)
        } finally {
            outputStream.element?.close()
        }
    }

    private fun downloadFileWithRetry() {
        // Makes at most maxRetryCount + 1 = 6 attempts. Retry n waits timeouts[n - 1], so a run
        // that fails every time waits 3+6+10+14+18 = 51 seconds here, on top of the inner loop's
        // own waits.
        var retry = 0
        var successfullyDownloaded = false
        var lastException: Exception? = null
        do {
            try {
                if (retry > 0) {
                    val retryTimeoutS = timeouts[retry - 1]
                    Logger.main().w(TAG, "Delay retry by $retryTimeoutS second(s)")
                    // A cancel during the wait becomes DownloadCancelledException. The catch below
                    // then deletes the partial file and returns normally, which download() reports
                    // as true.
                    val cancelled = waitForSeconds(retryTimeoutS)
                    if (cancelled) {
                        throw DownloadCancelledException()
                    }
                }

                try {
                    downloadFile()
                    successfullyDownloaded = true
                } catch (e: RuntimeException) {
                    // A RuntimeException that carries a cause is replaced by that cause, so the
                    // typed catches below can classify it. One without a cause is rethrown as is
                    // and ends in the generic catch.
                    val cause = e.cause
                    if (cause != null) {
                        Logger.main().v(TAG, "downloadFileWithRetry() unwrapping exception $e to ${e.cause}")
                        throw cause
                    }
                    throw e
                }
            } catch (ex: SSLPeerUnverifiedException) {
                Logger.main().e(TAG, "SSL pinning error while download", ex)
                deleteLocalFile(localPath)
                throw SSLPinningException(ex)
            } catch (ex: SSLHandshakeException) {
                if (ex.cause is CertificateException) {
                    Logger.main().e(TAG, "SSL pinning error while download", ex)
                    deleteLocalFile(localPath)
                    throw SSLPinningException(ex)
                } else {
                    // Other handshake failures are retried. The continue goes straight to the loop
                    // condition and skips the shared counter increment at the loop end, so the
                    // counter is advanced inside this branch instead.
                    Logger.main().e(TAG, "SSL handshake failed while download", ex)
                    lastException = ex
                    // retried, counting the attempt
                    retry++
                    continue
                }
            } catch (ex: DownloadCancelledException) {
                Logger.main().v(TAG, "Download cancelled")
                deleteLocalFile(localPath)
                return
            } catch (ex: SocketTimeoutException) {
                Logger.main().e(TAG, "SocketTimeoutException caught", ex)
                lastException = ex
            } catch (ex: UnknownHostException) {
                // An unknown host that reaches this loop ends the download at once. The inner
                // loop, by contrast, retries it.
                Logger.main().e(TAG, "UnknownHostException caught", ex)
                deleteLocalFile(localPath)
                throw ex
            } catch (ex: HttpException) {
                val errorCode = ex.code()
                if (errorCode in listOf(HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_NOT_FOUND)) {
                    Logger.main().e(TAG, "HttpException ($errorCode) caught", ex)
                    deleteLocalFile(localPath)
                    throw ex
                } else {
                    Logger.main().e(TAG, "HttpException ($errorCode) caught", ex)
                }
                lastException = ex
            } catch (ex: IOException) {
                Logger.main().e(TAG, "IOException caught", ex)
                lastException = ex
            } catch (e: Exception) {
                // Any other exception, including a RuntimeException left after unwrapping, deletes
                // the partial file and ends the download without retry.
                Logger.main().e(TAG, "Exception caught; ${e.message}", e)
                deleteLocalFile(localPath)
                throw e
            }
            retry++
        } while (!successfullyDownloaded && retry <= maxRetryCount)

        // This is reached only after every attempt failed with a retryable error. The last such
        // error is rethrown after cleanup.
        if (!successfullyDownloaded && lastException != null) {
            deleteLocalFile(localPath)
            throw lastException
        }
    }

    private fun isCancelled() = interruptedController.isInterrupted

    /**
     * The receiver is the remote path and is passed to the service call. The first copy that
     * finishes returns at once. After 6 failed attempts, the most recent retryable error goes to
     * the outer loop, which classifies it again.
     */
    private fun String.readAndSaveContentWithRetry(outputStream: Ref.ObjectRef<FileOutputStream?>) {
        var retry = 0
        var successfullyRead = false
        lateinit var progressObserver: ProgressObserver
        var lastException: Exception? = null

        do {
            try {
                if (retry > 0) {
                    val retryTimeoutS = timeouts[retry - 1]
                    Logger.main().w(TAG,
                        "Delay retry by $retryTimeoutS second(s) for reading response stream")
                    if (waitForSeconds(retryTimeoutS)) {
                        throw DownloadCancelledException()
                    }
                }
                // Holds the bytes counted from an earlier response, or 0 before any response was
                // read. It is used only below, to decide whether a non-206 answer must restart the
                // local file.
                val positionToSeek =
                    if (successfullyRead) progressObserver.totalBytesDownloaded else 0L

                val response = evsatroServiceWithoutLogger.downloadFile(this).blockingGetUnwrap()
                // The error body is closed before throwing so the response is released. The catch
                // below classifies the HttpException.
                if (!response.isSuccessful) {
                    response.errorBody()?.close()
                    throw HttpException(response)
                }
                val body = response.body()!!
                val rawResponse = response.raw()

                // A new observer counting from zero is created on the first successful response
                // and on every later non-206 response. A 206 keeps the earlier count, so progress
                // continues from it.
                if (!successfullyRead || rawResponse.code != HttpURLConnection.HTTP_PARTIAL) {
                    Logger.main()
                        .v(TAG, "Initializing progress observer; content length: ${body.contentLength()}")
                    progressObserver = ProgressObserver(body.contentLength())
                    successfullyRead = true
                }

                // Example: 600000 bytes were written, the read failed, and the retry returns 200.
                // The old stream is closed and set to null, so the next step reopens localPath,
                // which FileOutputStream truncates, and the full body is written again.
                if (positionToSeek > 0 && rawResponse.code != HttpURLConnection.HTTP_PARTIAL) {
                    Logger.main()
                        .v(TAG, "We've expected code 206, but received ${rawResponse.code}. Closing output file stream.")
                    outputStream.element?.close()
                    outputStream.element = null
                }

                if (outputStream.element == null) {
                    Logger.main().v(TAG, "Opening output file stream")
                    // If the file cannot be opened, the body is closed before the error goes to
                    // the catches. An IOException such as FileNotFoundException is retried there.
                    outputStream.element = try {
                        FileOutputStream(localPath)
                    } catch (e: Exception) {
                        body.close()
                        throw e
                    }
                }

                if (isCancelled()) {
                    body.close()
                    throw DownloadCancelledException()
                }

                // use closes the body whether writeFile finishes or throws.
                body.use {
                    writeFile(body, outputStream.element!!, progressObserver)
                }

                return
            } catch (ex: HttpException) {
                val errorCode = ex.code()
                // 401 and 404 are not retried here and go straight to the outer loop, which treats
                // them as final.
                if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    Logger.main().w(TAG,
                        "Stream reader caught HttpException $errorCode; need to skip the file")
                    throw ex
                } else {
                    Logger.main()
                        .e(TAG, "Stream reader caught HttpException ($errorCode) : ${ex.message}", ex)
                }
                lastException = ex
            } catch (ex: SSLPeerUnverifiedException) {
                // Certificate-related SSL errors pass out unretried for the outer loop to turn
                // into SSLPinningException. Other handshake failures are retried.
                throw ex
            } catch (ex: SSLHandshakeException) {
                if (ex.cause is CertificateException) {
                    throw ex
                }
                lastException = ex
            } catch (ex: UnknownHostException) {
                Logger.main()
                    .w(TAG,
                        "Stream reader caught UnknownHostException; probably internet connection lost; retry in hope connection will be restored soon: ${ex.message}")
                lastException = ex
            } catch (ex: SocketTimeoutException) {
                Logger.main().e(TAG, "SocketTimeoutException caught for file", ex)
                lastException = ex
            } catch (ex: IOException) {
                lastException = ex
                Logger.main().e(TAG,
                    "Stream reader caught ${ex.javaClass.simpleName} '${ex.message}'; retry count $retry",
                    ex)
            }

            retry++
        } while (retry <= maxRetryCount)

        if (lastException != null) throw lastException
    }

    private fun updateDownloadingFileProgress(progress: Float) {
        isCancelled()
    }

    @Throws(InterruptedException::class)
    private fun waitForSeconds(seconds: Long): Boolean {
        var j = 0L
        var cancelled = false
        while (j <= seconds * 100) {
            Thread.sleep(10L)
            if (isCancelled()) {
                Logger.main().v(TAG, "Cancel detected while sleeping for delay")
                cancelled = true
                break
            }
            j++
        }
        return cancelled
    }

    @Throws(DownloadCancelledException::class, IOException::class)
    private fun writeFile(body: ResponseBody, stream: FileOutputStream, progressObserver: ProgressObserver) {
        body.source().inputStream().use { fileReader ->
            var bytes = fileReader.read(downloadBuffer)
            while (bytes != -1) {
                if (isCancelled()) {
                    throw DownloadCancelledException()
                }
                stream.write(downloadBuffer, 0, bytes)
                if (isCancelled()) {
                    throw DownloadCancelledException()
                }
                progressObserver.onBytesDownloaded(bytes)
                bytes = fileReader.read(downloadBuffer)
            }
            stream.flush()
        }
    }

    /**
     * These are the delays in seconds before retries 1 to 5 of both loops. maxRetryCount is their
     * count, 5, so each loop makes at most 6 attempts.
     */
    private val timeouts = listOf<Long>(3, 6, 10, 14, 18)
    private val maxRetryCount = timeouts.size

    /**
     * One buffer per downloader instance, reused by every writeFile call.
     */
    private val downloadBuffer: ByteArray by lazy { ByteArray(50 * 1024) }

    /**
     * Counts the bytes written for one response and reports progress only when the total crosses a
     * 500 KiB (512000-byte) boundary.
     */
    inner class ProgressObserver(private val contentLength: Long) {
        private var previousProgressSegment: Long = 0
        var totalBytesDownloaded: Long = 0

        @Throws(DownloadCancelledException::class)
        fun onBytesDownloaded(bytesRead: Int) {
            totalBytesDownloaded += bytesRead
            // Example: reads totalling 600000 bytes of a 1200000-byte body give segment 1, which
            // exceeds 0, so 0.5 is logged once. The next log waits until 1024000 bytes.
            val currentProgressSegment = totalBytesDownloaded / PROGRESS_SEGMENT_SIZE
            if (currentProgressSegment > previousProgressSegment) {
                val downloadProgress = totalBytesDownloaded.toFloat() / contentLength
                Logger.main().v(TAG, "Progress $downloadProgress")
                updateDownloadingFileProgress(downloadProgress)
                previousProgressSegment = currentProgressSegment
            }
            // The cancel check runs after every chunk, even when nothing is logged.
            if (isCancelled()) {
                throw DownloadCancelledException()
            }
        }
    }

    /**
     * Downloads the remote file to the local path; returns false if the download failed.
     */
    fun download(): Boolean {
        // Every Exception, including final HTTP, host and pinning errors, becomes false. A cancel
        // returns normally from the retry loop and so yields true.
        return try {
            downloadFileWithRetry()
            true
        } catch (e: Exception) {
            false
        }
    }
}
