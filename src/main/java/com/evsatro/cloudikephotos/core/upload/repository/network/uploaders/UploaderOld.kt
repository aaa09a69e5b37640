/*
 * Uploads one local media item to a server in parts, using blocking calls on the caller's thread.
 * uploadItem asks the service to create a storage object. uploadParts then cuts the file into
 * parts of up to 5 MB. uploadPart reads each part into one shared buffer and sends it to a
 * per-part upload link. Finally an "add_items" operation is created and waitForOperationComplete
 * polls it until it reports a status. The emitter's disposed flag is checked between steps, and
 * contentBuffer and firstPartSize are instance state, so parts are loaded and sent one at a time.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network.uploaders

import android.content.ContentUris
import android.content.Context
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.interceptors.AuthenticationInterceptor
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.rest.dto.ClientDataDto
import com.evsatro.cloudikephotos.core.rest.dto.GeoDto
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationCreateRequest
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.core.rest.dto.collectItemIds
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.upload.UploadSubscription
import com.evsatro.cloudikephotos.core.upload.data.FatalAccessError
import com.evsatro.cloudikephotos.core.upload.data.LoadFileException
import com.evsatro.cloudikephotos.core.upload.data.UploadCancelledException
import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepository
import com.evsatro.cloudikephotos.core.upload.repository.network.UploadService
import com.evsatro.cloudikephotos.core.upload.repository.network.data.CreateStorageObjectRequest
import com.evsatro.cloudikephotos.core.upload.repository.network.data.StorageObjectCreateResponse
import com.evsatro.cloudikephotos.core.upload.repository.network.data.StorageObjectCreateResponseConflict
import com.evsatro.cloudikephotos.core.upload.repository.network.utils.GeoHelper
import com.evsatro.cloudikephotos.core.utils.BarredFile
import com.evsatro.cloudikephotos.core.utils.setRequireOriginal
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.observers.SafeObserver
import okhttp3.Dispatcher
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.BufferedSink
import retrofit2.HttpException
import retrofit2.Retrofit
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

class UploaderOld(
    private val context: Context,
    private val userId: String,
    private val fileNameFormat: SimpleDateFormat,
    private val httpClientBuilder: OkHttpClient.Builder,
    private val retrofitBuilder: Retrofit.Builder,
    private val geoHelper: GeoHelper,
    private val databaseRepository: UploadDatabaseRepository,
    private val logger: TargetLogger,
) : Uploader {

    /**
     * Set by the first ProgressObserver created while it is 0, and reset to 0 when any observer
     * completes.
     */
    private var firstPartSize = 0

    /**
     * Builds a fresh client from the shared builder and adds the auth header for the service calls
     * and a logger at BASIC level, so only request and response lines are logged. Part uploads use
     * httpClientWithoutLogger instead.
     */
    private val httpClient: OkHttpClient by lazy {
        httpClientBuilder.build().newBuilder()
            .addInterceptor(AuthenticationInterceptor())
            .addInterceptor(
                HttpLoggingInterceptor { message -> logger.logV(message, CHIPS) }
                    .setLevel(HttpLoggingInterceptor.Level.BASIC)
            )
            .build()
    }
    /**
     * Does not add the interceptors that httpClient adds. It sends part bodies to the upload
     * links, and RequestProgressBody cancels calls through its dispatcher.
     */
    private val httpClientWithoutLogger: OkHttpClient by lazy { httpClientBuilder.build() }
    /**
     * Built lazily on first use and bound to httpClient, so the create, part-link, operation and
     * item calls carry the authentication interceptor and BASIC logging.
     */
    private val service by lazy {
        retrofitBuilder.client(httpClient).build().create(UploadService::class.java)
    }
    /**
     * Parses the string bodies returned by createPhotoStorageObject, both the 409 error body and
     * the success body.
     */
    private val gson = Gson()
    /**
     * One 5 MB buffer, allocated on the first part load and reused for every part. loadFilePart
     * fills it from index 0 and uploadPart sends bytes 0 until loadedSize, so a part must be fully
     * sent before the next one is loaded.
     */
    private val contentBuffer by lazy { ByteArray(MAX_FILE_PART_SIZE) }

    /**
     * Receives write progress from RequestProgressBody for one part. It keeps any write error so
     * uploadPart can inspect it after the HTTP call returns or fails.
     */
    inner class ProgressObserver(
        private val fileSize: Long,
        partSize: Int,
        private val partNumber: Int,
    ) : Observer<Int> {

        init {
            if (firstPartSize == 0) firstPartSize = partSize
        }

        private var disposable: Disposable? = null
        var error: Throwable? = null
            private set

        override fun onSubscribe(disposable: Disposable) {
            this.disposable = disposable
        }

        /**
         * Cumulative byte counts from writeTo are not used.
         */
        override fun onNext(value: Int) {
        }

        /**
         * Stored rather than thrown, because writeTo runs inside the OkHttp call.
         * throwIfProgressObserverError picks it up later.
         */
        override fun onError(error: Throwable) {
            this.error = error
        }

        override fun onComplete() {
            firstPartSize = 0
        }
    }

    /**
     * Wraps a slice of the buffer with the part client's dispatcher, so disposing the observer can
     * cancel calls on that client. A null buffer fails here with NullPointerException before any
     * request is built.
     */
    private fun createProgressBody(
        mediaType: MediaType?,
        content: ByteArray?,
        offset: Int,
        byteCount: Int,
        observer: Observer<Int>,
    ): RequestBody {
        if (content == null) throw NullPointerException("content == null")
        return RequestProgressBody(
            mediaType,
            content,
            offset,
            byteCount,
            observer,
            httpClientWithoutLogger.dispatcher
        )
    }

    /**
     * Streams content from offset for byteCount bytes in 50 KB slices, flushing after each one.
     * SafeObserver makes sure onSubscribe comes first and that only one terminal event reaches the
     * wrapped observer.
     */
    class RequestProgressBody(
        private val contentType: MediaType?,
        private val content: ByteArray,
        private val offset: Int,
        private val byteCount: Int,
        observer: Observer<Int>,
        private val httpClientDispatcher: Dispatcher,
    ) :
        RequestBody() {
        private val safeObserver: SafeObserver<Int> = SafeObserver(observer)
        private var disposable: Disposable? = null

        override fun contentType(): MediaType? = contentType

        /**
         * A fixed length lets OkHttp send a Content-Length header instead of chunked encoding.
         */
        override fun contentLength(): Long = byteCount.toLong()

        override fun writeTo(sink: BufferedSink) {
            // Subscribes the observer only on the first write. If writeTo runs again for the same
            // body, the existing disposable is kept.
            if (disposable == null) {
                val newDisposable = Disposables.empty()
                disposable = newDisposable
                safeObserver.onSubscribe(newDisposable)
            }
            // Example with byteCount 122880 (120 KB): slices of 51200, 51200 and 20480 bytes are
            // written, and onNext reports 51200, 102400 and 122880. After the last slice, uploaded
            // becomes 153600 and the loop ends.
            var uploaded = 0
            try {
                while (uploaded < byteCount) {
                    val bufferSize = byteCount - uploaded
                    val toWrite = if (bufferSize < SEGMENT_SIZE) bufferSize else SEGMENT_SIZE
                    sink.write(content, offset + uploaded, toWrite)
                    sink.flush()
                    // A disposal seen after a slice cancels every call on the part client's
                    // dispatcher, not just this one. The loop then stops without onComplete.
                    if (safeObserver.isDisposed) {
                        httpClientDispatcher.cancelAll()
                        break
                    }
                    safeObserver.onNext(toWrite + uploaded)
                    uploaded += SEGMENT_SIZE
                }
                // Skipped after a break caused by disposal, so a cancelled write never reports
                // completion.
                if (!safeObserver.isDisposed) safeObserver.onComplete()
            } catch (ex: IOException) {
                // Write failures go to the observer instead of propagating out of writeTo.
                if (!safeObserver.isDisposed) safeObserver.onError(ex)
            }
        }

        companion object {
            private const val SEGMENT_SIZE: Int = 50 * 1024 // 50 kb
        }
    }

    /**
     * Builds the request that announces the file. The name is takenAt formatted with
     * fileNameFormat plus the path's extension. Size and checksum come from the item attribute,
     * and the path and timestamps go in as client data. Multipart upload is on and restore is off.
     */
    private fun createStorageObjectCreateRequest(
        item: UploaderItem,
        geo: GeoDto?
    ): CreateStorageObjectRequest {
        val file = BarredFile(item.file.path)
        val extension = file.extension
        val newFileName = fileNameFormat.format(Date(item.file.takenAt)) + '.' + extension
        val fileSize = item.attribute.size
        val hashCode = item.attribute.checksum
        val clientData = ClientDataDto(
            item.file.path,
            item.file.takenAt,
            item.file.modifiedAt,
        )
        return CreateStorageObjectRequest(
            fileName = newFileName,
            size = fileSize,
            checksum = hashCode,
            geo = geo,
            multipartUpload = true,
            clientData = clientData,
            restore = false
        )
    }

    /**
     * Opens a fresh stream for each part, moves to desc.offset, and reads up to desc.size bytes
     * into contentBuffer from index 0. It returns the count read, which is smaller than desc.size
     * if the stream ends early. An unknown media type raises FatalAccessError, and a missing
     * stream or an IOException raises LoadFileException.
     */
    private fun loadFilePart(
        item: UploaderItem,
        desc: FilePartDescriptor,
    ): Int {
        val container = LocalMediaTypeContainer
            .fromEntityMediaTypeStr(item.attribute.mediaType) ?: throw FatalAccessError(
            "Can't get Uri for $item"
        )
        val uri = ContentUris.withAppendedId(container.mediaUri, item.file.localId)
        val inputUri = uri.setRequireOriginal(PhotoManager.context)
        val inputStream = context.contentResolver.openInputStream(inputUri)
            ?: throw LoadFileException("Error opening input stream for upload item $item")
        return inputStream.use {
            try {
                // skip may move fewer bytes than asked, so the loop repeats until the whole offset
                // is consumed. For part 2 that is 10485760 bytes.
                var remaining = desc.offset
                while (remaining > 0L) {
                    val skipped = inputStream.skip(remaining)
                    if (skipped > 0L) {
                        remaining -= skipped
                    } else {
                        // skip gave no progress: read one byte to tell a slow stream from end of stream.
                        if (inputStream.read() < 0) throw LoadFileException("Offset beyond end of stream for upload item $item")
                        remaining -= 1
                    }
                }
                var total = 0
                // read may return fewer bytes than requested. The loop keeps filling at index
                // total until desc.size bytes are in the buffer or read returns -1.
                while (total < desc.size) {
                    val count = inputStream.read(contentBuffer, total, desc.size - total)
                    if (count < 0) break
                    total += count
                }
                total
            } catch (e: IOException) {
                throw LoadFileException(e)
            }
        }
    }

    /**
     * Returns normally when no error was recorded. Cancellation and IOExceptions are rethrown as
     * they are, and any other throwable is wrapped in IOException.
     */
    private fun throwIfProgressObserverError(observer: UploaderOld.ProgressObserver) {
        observer.error?.let {
            if (it is UploadCancelledException) {
                logger.logV("UploadCancelledException detected", CHIPS)
                throw it
            } else if (it is IOException) {
                logger.logV("Upload error detected: ${it::class.java.simpleName}", CHIPS)
                throw it
            } else {
                logger.logV("Upload error detected: ${it::class.java.simpleName}", CHIPS)
                throw IOException(it)
            }
        }
    }

    /**
     * A 409 from the create call means the server already holds a matching object. The conflict
     * body's mediaItem is stored and no parts are sent. A success response leads to the part
     * upload, and any other code raises HttpException. Cancellation is checked right before and
     * right after the create call.
     */
    private fun uploadItem(item: UploaderItem, emmiter: CompletableEmitter) {
        logger.logV("Start uploading item $item", CHIPS)
        val geo = geoHelper.createGeoDto(
            item.attribute.latitude,
            item.attribute.longitude,
            logger
        )
        if (emmiter.isDisposed) throw UploadCancelledException()
        val response = service.createPhotoStorageObject(
            userId,
            createStorageObjectCreateRequest(item, geo)
        ).blockingGetUnwrap()
        if (emmiter.isDisposed) throw UploadCancelledException()

        // The raw HTTP code is checked first because a 409 is not successful and would otherwise
        // reach the HttpException branch.
        when (response.raw().code) {
            409 -> {
                val errorBody = response.errorBody()?.string()
                val responseBody = gson.fromJson<StorageObjectCreateResponseConflict>(
                    errorBody,
                    StorageObjectCreateResponseConflict::class.java
                )
                logger.logV(
                    "Server returned 409 conflict for. Error response body: $errorBody",
                    CHIPS
                )
                databaseRepository.markUploaderDone(item, responseBody.detail.mediaItem, logger)
            }

            else -> {
                if (response.isSuccessful) {
                    val body = response.body()?.string()
                    val responseBody =
                        gson.fromJson<StorageObjectCreateResponse>(
                            body,
                            StorageObjectCreateResponse::class.java
                        )
                    uploadParts(item, emmiter, responseBody)
                } else throw HttpException(response)
            }
        }
    }

    /**
     * partNumber is zero-based, and the server's part id is partNumber + 1. offset is the byte
     * position of the part in the file.
     */
    data class FilePartDescriptor(
        val partNumber: Int,
        val offset: Long,
        val size: Int,
        val fileSize: Long
    )

    /**
     * Asks the service for the part's upload link, loads the part bytes, and sends them with the
     * link's method, URL and headers through httpClientWithoutLogger. The link's Content-Type, if
     * present, also becomes the body's media type.
     */
    private fun uploadPart(
        item: UploaderItem,
        emmiter: CompletableEmitter,
        storageObjectId: String,
        desc: FilePartDescriptor
    ) {
        with(desc) {
            val response = service.getPhotoStorageObjectPart(
                userId = userId,
                objectId = storageObjectId,
                partId = (partNumber + 1).toString(),
            ).blockingGetUnwrap()

            //If subscription has been disposed then do not continue processing entity
            if (emmiter.isDisposed) throw UploadCancelledException()

            val loadedSize = loadFilePart(item, desc)

            //If subscription has been disposed then do not continue processing entity
            if (emmiter.isDisposed) throw UploadCancelledException()

            val uploadHeaders = response.uploadLink.headers
            // Null when the link has no header map or no Content-Type. toMediaTypeOrNull also
            // yields null for a value it cannot parse.
            val mediaType = when {
                uploadHeaders == null -> null
                uploadHeaders["Content-Type"] == null -> null
                else -> uploadHeaders["Content-Type"]!!.toMediaTypeOrNull()
            }
            val progressObserver = ProgressObserver(fileSize, loadedSize, partNumber)

            val progressBody = createProgressBody(
                mediaType,
                contentBuffer,
                0,
                loadedSize,
                progressObserver
            )
            // The method is uppercased with Locale.ROOT so that a device locale cannot change
            // letters such as i.
            var requestBuilder = Request.Builder()
                .url(response.uploadLink.url)
                .method(response.uploadLink.method.uppercase(Locale.ROOT), progressBody)

            // Each header key in the link is added once, with its non-null value.
            response.uploadLink.headers?.keys?.let {
                for (key in it) {
                    response.uploadLink.headers[key]?.let { value ->
                        requestBuilder = requestBuilder.addHeader(key, value)
                    }
                }
            }

            val request = requestBuilder.build()

            // Used only to log how long the part call took.
            val time = System.currentTimeMillis()
            var responseBody: okhttp3.Response? = null
            try {
                logger.logV("Part upload started", CHIPS)
                responseBody = httpClientWithoutLogger.newCall(request).execute()
                logger.logV(
                    "Part upload finished (time taken: ${System.currentTimeMillis() - time})",
                    CHIPS
                )
                // A non-2xx reply fails the part even if the body was written without error.
                if (!responseBody.isSuccessful) throw IOException("Unexpected code $responseBody")

                // After a successful reply, an error recorded during the body write still fails
                // the part.
                throwIfProgressObserverError(progressObserver)
                logger.logV("Part uploaded successfully", CHIPS)
                responseBody.body?.let { logger.logV(it.string()) }
            } catch (e: IOException) {
                logger.logW(
                    "Part upload failed (time taken: ${System.currentTimeMillis() - time}); ${e.message}",
                    CHIPS
                )
                // If the observer recorded an error, that error is thrown instead of the call's
                // IOException. Otherwise the call's exception is rethrown.
                throwIfProgressObserverError(progressObserver)
                throw e
            } finally {
                // Runs on every path so the response and its connection are released.
                responseBody?.close()
            }
        }
    }

    /**
     * Splits the file length from BarredFile into parts. Example for 12582912 bytes: part 0 covers
     * offset 0 and 5242880 bytes, part 1 covers offset 5242880 and 5242880 bytes, and part 2
     * covers offset 10485760 and 2097152 bytes, with part ids 1, 2 and 3. A zero-length file sends
     * no parts but still creates the operation.
     */
    private fun uploadParts(
        item: UploaderItem,
        emmiter: CompletableEmitter,
        response: StorageObjectCreateResponse
    ) {
        val fileSize = BarredFile(item.file.path).length()
        var offset = 0L
        var remainingBytes = fileSize
        var partNumber = 0

        while (remainingBytes > 0) {
            val partSize = min(remainingBytes, MAX_FILE_PART_SIZE.toLong()).toInt()
            val desc = FilePartDescriptor(
                partNumber = partNumber,
                offset = offset,
                size = partSize,
                fileSize = fileSize
            )

            try {
                uploadPart(item, emmiter, response.id, desc)
            } catch (e: UploadCancelledException) {
                // Cancellation inside a part returns without creating the operation. uploadItem
                // then returns normally, and runUploadOnEmitter calls onComplete.
                return
            } catch (e: IOException) {
                throw e
            }

            // Cancellation between parts is thrown instead, so it reaches the emitter as an error.
            if (emmiter.isDisposed) throw UploadCancelledException()

            offset += partSize
            remainingBytes -= partSize
            partNumber++
        }
        val operationCreateResponse =
            service.createPhotoOperation(
                userId,
                PhotoOperationCreateRequest(
                    "add_items",
                    listOf(response.links.self.href),
                    "storage_object"
                )
            ).blockingGetUnwrap()

        // The operation id is saved to the database before polling starts, and
        // waitForOperationComplete reads it back from item.upload.
        item.upload.operationId = operationCreateResponse.id
        databaseRepository.updateUpload(item.upload)
        logger.logV("Operation received $operationCreateResponse", CHIPS)
        if (emmiter.isDisposed) throw UploadCancelledException()
        waitForOperationComplete(item, emmiter)
    }

    /**
     * Polls the operation once per second. Status 200 fetches the first item id with retry and
     * stores that item; if there are no ids, the photo is marked DONE locally. Any other non-null
     * status raises IOException, and a null status means the operation is still pending. Disposal
     * or interruption marks the photo DONE without backend data and returns.
     */
    private fun waitForOperationComplete(item: UploaderItem, emmiter: CompletableEmitter) {
        var photoOperationDto: PhotoOperationDto
        do {
            photoOperationDto = service.getPhotoOperation(
                userId,
                item.upload.operationId!!
            ).blockingGet()
            if (photoOperationDto.result?.status == 200) {
                val ids = photoOperationDto.collectItemIds()
                if (ids.isNotEmpty()) {
                    val mediaItem: MediaItemDto = service.getPhotoItem(userId, ids.first())
                        .withRetry().blockingGet()
                    databaseRepository.markUploaderDone(item, mediaItem, logger)
                    logger.logV("Photo upload done $item", CHIPS)
                } else {
                    logger.logV(
                        "Received operation for photo: $item, operation: $photoOperationDto, " +
                                "but it does not contain any item ids; mark photo done without backend information.",
                        CHIPS
                    )
                    item.photo.uploadStatus = PhotoMasterEntity.UploadStatus.DONE.name
                    databaseRepository.updatePhoto(item.photo)
                }
                return
            }
            val resultStatus = photoOperationDto.result?.status
            if (resultStatus != null) {
                throw IOException("Operation failed with status $resultStatus: $photoOperationDto")
            }
            try {
                if (emmiter.isDisposed) {
                    logger.logV(
                        "Uploader interrupted while waiting operation to complete. " +
                                "Mark photo done without backend information. Photo: $item, operation: $photoOperationDto",
                        CHIPS
                    )
                    item.photo.uploadStatus = PhotoMasterEntity.UploadStatus.DONE.name
                    databaseRepository.updatePhoto(item.photo)
                    return
                }
                logger.logV("Waiting for operation complete for $item", CHIPS)
                logger.logV("Sleeping for $CONFIRM_OPERATION_LOOP_DELAY millis", CHIPS)
                Thread.sleep(CONFIRM_OPERATION_LOOP_DELAY)
            } catch (e: InterruptedException) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for callers further up.
                Thread.currentThread().interrupt()
                logger.logV(
                    "[From Thread.sleep] Uploader interrupted while waiting operation to complete. " +
                            "Mark photo done without backend information. Photo: $item, operation: $photoOperationDto",
                    CHIPS
                )
                item.photo.uploadStatus = PhotoMasterEntity.UploadStatus.DONE.name
                databaseRepository.updatePhoto(item.photo)
                return
            }
        } while (!emmiter.isDisposed)
        logger.logV(
            "Uploader interrupted while waiting operation to complete. " +
                    "Mark photo done without backend information. Photo: $item, operation: $photoOperationDto",
            CHIPS
        )
        item.photo.uploadStatus = PhotoMasterEntity.UploadStatus.DONE.name
        databaseRepository.updatePhoto(item.photo)
    }

    /**
     * Deferred: no network work starts until the Completable is subscribed, and each subscription
     * creates its own UploadSubscription.
     */
    override fun upload(uploaderItem: UploaderItem): Completable {
        return Completable.create(UploadSubscription(this, 1, uploaderItem))
    }

    companion object {
        @JvmStatic
        fun runUploadOnEmitter(uploader: UploaderOld, uploaderItem: UploaderItem, emitter: CompletableEmitter) {
            try {
                uploader.uploadItem(uploaderItem, emitter)
                emitter.onComplete()
            } catch (e: Throwable) {
                emitter.onError(e)
            }
        }

        private const val CHIPS = "Upload Old"
        /**
         * Pause in milliseconds between operation polls.
         */
        private const val CONFIRM_OPERATION_LOOP_DELAY = 1000L
        private const val MAX_FILE_PART_SIZE = 5 * 1024 * 1024 // 5 mb
    }
}
