/*
 * Uploads queued file records one at a time from a Realm queue through the files REST service.
 * run() takes a Realm on the thread that runs it and closes it when uploadFiles returns.
 * uploadFiles picks each record through transactions, and uploadFile drives the create call, the
 * part sends through sendPart, the confirmation and the metadata save. Progress flows from the
 * request body callbacks into the record and, through emitStatus, into statusSubj together with a
 * count of files still left. Both cancel() and the record's own cancelled flag are checked between
 * network steps.
 */
package com.evsatro.cloudikefiles.core.upload

import android.net.Uri
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.core.filebrowser.FetchDirectoryContentOnSubs
import com.evsatro.cloudikefiles.core.upload.event.UploaderEvent
import com.evsatro.cloudikefiles.rest.EvsatroService
import com.evsatro.cloudikefiles.rest.blockingGetUnwrap
import com.evsatro.cloudikefiles.rest.dto.FileCreateReq
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.dto.FilePartCreateReq
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.cloudikefiles.util.NetworkStateOnSubs
import com.evsatro.cloudikelog.Logger
import io.reactivex.subjects.Subject
import io.realm.Realm
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection.HTTP_CONFLICT
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException

/**
 * The network stage of file uploads, run on the uploader's single worker thread. It takes the
 * PENDING records one at a time in queue order and for each: creates the file on the server
 * (files/create), sends the content (a file of one part to the address create returned; a larger
 * one in parts numbered from 1, each to an address from files/create_part), then confirms it and
 * stores the returned metadata. Status and progress go to the record and to statusSubj.
 */
class InternalUploader(
    private val statusSubj: Subject<UploaderEvent>,
) : Runnable, RequestProgressBody.ProgressObserver {

    /**
     * Set from outside through setThread. cancel() interrupts it and isCancelled() reads its
     * interrupt flag, so while it is null only the flag stops the loop.
     */
    private var thread: Thread? = null

    /**
     * Realm instance opened on the worker thread by run()
     */
    private lateinit var realm: Realm
    /**
     * The record being uploaded. The queue transaction sets it, and the progress callbacks and
     * companion actions read it.
     */
    private var currentFileUpload: FileUploadModel? = null

    /**
     * Atomic, so a set from any thread is seen by the worker loop.
     */
    private val isCancelled = AtomicBoolean(false)

    internal val mgr get() = FileManager.manager

    /**
     * Built once on first use. The same client sends the parts and, through evsatroService, the
     * REST calls.
     */
    private val httpClient: OkHttpClient by lazy { HttpClientLambda(this).invoke() }
    private val evsatroService: EvsatroService by lazy {
        mgr.retrofitBuilder.client(httpClient).build().create(EvsatroService::class.java)
    }

    // Bytes of the current file sent in completed parts, and in the part being sent.
    private var fileLength = 0L
    private var bytesInDoneParts = 0L
    private var bytesInPart = 0L

    fun cancel() {
        isCancelled.set(true)
        thread?.interrupt()
    }

    /**
     * True after cancel(), or when the worker thread was interrupted by any other means.
     */
    fun isCancelled(): Boolean = isCancelled.get() || (thread?.isInterrupted == true)

    fun getThread(): Thread? = thread

    fun setThread(thread: Thread?) {
        this.thread = thread
    }

    /**
     * The Realm is taken here, so it belongs to the thread that runs the loop; finally closes it
     * even when uploadFiles throws.
     */
    override fun run() {
        realm = mgr.realmInstance
        try {
            uploadFiles()
        } finally {
            realm.close()
        }
    }

    private fun uploadFiles() {
        Logger.main().i(TAG, "File Uploader started")
        // Records left UPLOADING, CONFIRMING or in ERROR by an earlier run are tried again.
        realm.executeTransaction(InternalUploaderCallback(this, 1))
        while (!isCancelled()) {
            // Cleared first, so a transaction that finds no record ends the loop instead of
            // repeating the last file.
            currentFileUpload = null
            realm.executeTransaction(InternalUploaderCallback(this, 0))
            val model = currentFileUpload ?: break
            try {
                realm.executeTransaction(InternalUploaderCallback(this, 2))
                uploadFile(model)
            } catch (e: UploadCancelledException) {
                Logger.main().v(TAG, "Upload cancelled: $model")
                emitStatus(model, cancelled = true)
            } catch (e: Exception) {
                // An error caused by cancelling, such as an interrupted blocking call, ends the
                // run without marking the record.
                if (isCancelled()) break
                Logger.main().e(TAG, "Upload failed: $model", e)
                // The record may have been deleted meanwhile, and an invalid Realm object can't be
                // written.
                if (model.isValid) {
                    realm.executeTransaction {
                        model.status = FileUploadModel.Status.ERROR.name
                        // Only HTTP failures leave a code, such as "500"; IO and other errors
                        // leave null.
                        model.errorCode = (e as? HttpException)?.code()?.toString()
                    }
                    emitStatus(model, error = e)
                }
                // Without network the rest of the queue fails the same way, so it is marked and the
                // run ends; a network change starts a new uploader.
                if (!NetworkStateOnSubs.getNetworkState(FileManager.context).connected) {
                    realm.executeTransaction(UploaderCallbackLogger())
                    break
                }
            }
        }
        Logger.main().i(TAG, "File Uploader finished")
    }

    private fun uploadFile(model: FileUploadModel) {
        val source = sourceOf(model)
        fileLength = source.second
        // The progress counters start over for each file; bytesInPart is reset in sendPart.
        bytesInDoneParts = 0L
        val mode = FileUploader.OverwriteMode.valueOf(model.overwriteMode)
        // The file must be strictly larger than one part: at 5,242,880 bytes it goes in one
        // request, and one byte more makes it multipart.
        val multipart = fileLength > PART_SIZE
        val createReq = FileCreateReq(
            path = model.destPath,
            // UPDATE replaces the file at the path too, and only the version last uploaded from here when
            // one is known (0: none).
            overwrite = mode != FileUploader.OverwriteMode.NOT_OVERWRITE,
            version = if (mode == FileUploader.OverwriteMode.UPDATE) model.version.takeIf { it != 0L } else null,
            createdAt = model.fileLastModified,
            modifiedAt = model.fileLastModified,
            deviceId = mgr.deviceId,
            deviceReference = null,
            size = fileLength,
            isMultipart = multipart,
        )
        val created = try {
            evsatroService.createFile(mgr.token, createReq).withRetry().blockingGetUnwrap()
        } catch (e: HttpException) {
            // Only a 409 under NOT_OVERWRITE counts as a name clash. Any other error, or a clash
            // in an overwriting mode, goes to the error handling in uploadFiles.
            if (e.code() != HTTP_CONFLICT || mode != FileUploader.OverwriteMode.NOT_OVERWRITE) throw e
            // The name is taken: the file goes up under a free name instead.
            Logger.main().w(TAG, "File exists, enqueueing under another name: $model")
            realm.executeTransaction { enqueueConflictFileAction(this, model, it) }
            // Nothing is emitted for the old record; the loop picks up the copy later.
            return
        }
        // The stream is opened only now and closed after the last part, on success or failure.
        source.first().use { input ->
            val buffer = ByteArray(PART_SIZE)
            var partNum = 1
            // A single-part file goes to the address from create; each multipart round replaces
            // these with the part's own.
            var url = created.uploadUrl
            var method = created.method
            var headers = created.headers
            var parameters = created.parameters
            // A 12 MiB file reads 5, 5 and 2 MiB as parts 1 to 3, and the short last read ends the
            // loop. For exactly 10 MiB, the third read returns 0 and breaks before a part 3 is
            // created.
            do {
                val length = input.readFully(buffer)
                if (multipart) {
                    // An empty read means the previous part was the last full one, so no empty
                    // part is created.
                    if (length == 0) break
                    val part = evsatroService.createFilePart(
                        mgr.token, FilePartCreateReq(created.tempPath ?: "", partNum)
                    ).withRetry().blockingGetUnwrap()
                    url = part.uploadUrl
                    method = part.method
                    headers = part.headers
                    parameters = part.parameters
                }
                // Checked after the part address is obtained and before any bytes go out, so a
                // cancel stops the file between parts.
                checkCancelled(model)
                sendPart(url, method, headers, parameters, buffer, length)
                bytesInDoneParts += length
                partNum++
            } while (multipart && length == PART_SIZE)
        }
        // This is the last cancel check; past it, the file is confirmed even if it is cancelled
        // later.
        checkCancelled(model)
        realm.executeTransaction { updateUploadingFileStatusAction(this, FileUploadModel.Status.CONFIRMING, it) }
        val metadata = evsatroService.confirmFileUploaded(mgr.token, created.confirmUrl)
            .withRetry().blockingGetUnwrap()
        // The node save and the DONE record are written in one transaction, so they appear
        // together.
        realm.executeTransaction { saveMetadataInTransaction(this, metadata, it) }
        emitStatus(model, done = true)
    }

    private fun sendPart(
        url: String,
        method: String,
        headers: Map<String, String>?,
        parameters: Map<String, String>?,
        buffer: ByteArray,
        length: Int,
    ) {
        // Per-part counter; progress() adds it to bytesInDoneParts.
        bytesInPart = 0L
        // Parameters given by the server become query parameters of the part address.
        val httpUrl = url.toHttpUrl().newBuilder()
            .apply { parameters?.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        // The body's media type comes from the Content-Type header the server asked for; it is
        // null when none is given.
        val contentType = headers?.get("Content-Type")?.toMediaTypeOrNull()
        // Only the first length bytes of the shared buffer are sent, so a short last part carries
        // no bytes left over from the part before.
        val request = Request.Builder()
            .url(httpUrl)
            .apply { headers?.forEach { (k, v) -> header(k, v) } }
            .method(method.uppercase(), RequestProgressBody(contentType, buffer, 0, length, this))
            .build()
        // A non-2xx answer raises an IOException, which uploadFiles records as an ERROR without an
        // HTTP code.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Part upload failed: HTTP ${response.code} ${response.message}")
            }
        }
    }

    /** Opens the content: the local file, the cached copy of a content Uri, or the Uri itself. */
    private fun sourceOf(model: FileUploadModel): Pair<() -> InputStream, Long> {
        // A local path wins over the cached copy, and both win over the Uri. Paths use the file's
        // real length; a Uri uses the stored fileLength.
        val path = model.sourcePath ?: model.cachePath
        if (path != null) {
            val file = File(path)
            if (!file.exists()) throw LoadFileException("File not found: $path")
            // Returns an opener rather than a stream, so nothing is opened until uploadFile reads.
            return Pair({ file.inputStream() }, file.length())
        }
        val uri = Uri.parse(model.sourceUri ?: throw LoadFileException("No source for $model"))
        val resolver = FileManager.context.contentResolver
        return Pair({ resolver.openInputStream(uri) ?: throw LoadFileException("Can't open $uri") }, model.fileLength)
    }

    private fun checkCancelled(model: FileUploadModel) {
        if (isCancelled()) throw UploadCancelledException()
        // The refresh pulls in changes written on other threads, so a record cancelled or deleted
        // elsewhere is seen here.
        realm.refresh()
        if (!model.isValid || model.isCancelled) throw UploadCancelledException()
    }

    /**
     * With fileLength 12 MiB, 10 MiB in done parts and 1 MiB of part 3 sent, this gives 11/12 ≈
     * 0.92; an empty file counts as done (1).
     */
    private fun progress(): Float =
        if (fileLength <= 0L) 1f else ((bytesInDoneParts + bytesInPart).toFloat() / fileLength).coerceAtMost(1f)

    override fun onStartUploadChunk() {
        // A part's body that starts again counts from zero, so its bytes are not added twice.
        bytesInPart = 0L
    }

    override fun onSegmentUpload(segmentSize: Int) {
        bytesInPart += segmentSize
        val model = currentFileUpload ?: return
        // Nothing is written after a cancel or to a deleted record.
        if (isCancelled() || !model.isValid) return
        // Each segment commits its own Realm transaction before the event is emitted.
        realm.executeTransaction { model.progress = progress() }
        emitStatus(model)
    }

    override fun onChunkUploadedSuccessfully() {}

    /**
     * A failed part's bytes drop out of progress until the part is sent again.
     */
    override fun onChunkUploadFailed() {
        bytesInPart = 0L
    }

    private fun emitStatus(
        model: FileUploadModel,
        done: Boolean = false,
        cancelled: Boolean = false,
        error: Throwable? = null,
    ) {
        if (!model.isValid) return
        // Counts every uncancelled record still queued or running, the current one included while
        // it is UPLOADING or CONFIRMING.
        val filesLeft = realm.where(FileUploadModel::class.java)
            .equalTo(FileUploadModel.FIELD_IS_CANCELLED, false)
            .`in`(FileUploadModel.FIELD_STATUS, arrayOf(
                FileUploadModel.Status.PENDING.name,
                FileUploadModel.Status.UPLOADING.name,
                FileUploadModel.Status.CONFIRMING.name,
            ))
            .count().toInt()
        // Carries the record's stored progress, not a fresh progress() value.
        statusSubj.onNext(UploaderEvent(model.destPath, model.progress, done, cancelled, error, filesLeft))
    }

    private class UploadCancelledException : Exception()

    companion object {
        private const val TAG = "FsUpLdrInt"
        /**
         * 5 MiB: both the buffer size and the threshold above which a file is sent in parts.
         */
        private const val PART_SIZE = 5 * 1024 * 1024

        /** Reads until the buffer is full or the stream ends; returns the bytes read. */
        private fun InputStream.readFully(buffer: ByteArray): Int {
            // A single read may return fewer bytes than asked, so the loop keeps reading until
            // each part is full, except the last.
            var total = 0
            while (total < buffer.size) {
                val n = read(buffer, total, buffer.size - total)
                if (n < 0) break
                total += n
            }
            return total
        }

        /** Takes the next PENDING record not cancelled, in queue order. */
        @JvmStatic
        fun uploadFilesAction(uploader: InternalUploader, realm: Realm) {
            // Takes the oldest queuedAt first; null when nothing is pending, which ends the upload
            // loop.
            uploader.currentFileUpload = realm.where(FileUploadModel::class.java)
                .equalTo(FileUploadModel.FIELD_IS_CANCELLED, false)
                .equalTo(FileUploadModel.FIELD_STATUS, FileUploadModel.Status.PENDING.name)
                .sort(FileUploadModel.FIELD_QUEUED_AT)
                .findFirst()
        }

        @JvmStatic
        fun resetItemsAction(uploader: InternalUploader, realm: Realm) {
            // Cancelled records are reset too, but the queue query skips them anyway.
            realm.where(FileUploadModel::class.java)
                .`in`(FileUploadModel.FIELD_STATUS, arrayOf(
                    FileUploadModel.Status.UPLOADING.name,
                    FileUploadModel.Status.CONFIRMING.name,
                    FileUploadModel.Status.ERROR.name,
                ))
                .findAll().forEach {
                    Logger.main().v(TAG, "Upload status reset from ${it.status} to pending: $it")
                    it.status = FileUploadModel.Status.PENDING.name
                }
        }

        @JvmStatic
        fun updateUploadingFileStatusStartAction(uploader: InternalUploader, realm: Realm) {
            // Progress restarts at 0 because every upload sends the file from its first byte.
            uploader.currentFileUpload?.let {
                it.status = FileUploadModel.Status.UPLOADING.name
                it.progress = 0f
                Logger.main().d(TAG, "File status changed: $it")
            }
        }

        @JvmStatic
        fun updateUploadingFileStatusAction(uploader: InternalUploader, status: FileUploadModel.Status, realm: Realm) {
            // Skips a record deleted meanwhile.
            uploader.currentFileUpload?.takeIf { it.isValid }?.let {
                it.status = status.name
                Logger.main().d(TAG, "File status changed: $it")
            }
        }

        /** The confirmed file: the record is DONE and the file's node is stored in the tree. */
        @JvmStatic
        fun saveMetadataInTransaction(uploader: InternalUploader, metadata: FileMetadata, realm: Realm) {
            // The node is stored even when the record is gone, so the uploaded file still appears
            // in the tree.
            FetchDirectoryContentOnSubs.saveOrUpdateNode(metadata, realm)
            uploader.currentFileUpload?.takeIf { it.isValid }?.let {
                it.status = FileUploadModel.Status.DONE.name
                it.progress = 1f
                // The version is kept on the record, and createReq sends a record's version when
                // its mode is UPDATE.
                it.version = metadata.version
                it.doneAt = System.currentTimeMillis()
                it.errorCode = null
                Logger.main().d(TAG, "File status changed: $it")
                deleteCachedFileAction(it, realm)
            }
        }

        /** Removes the local copy a content Uri was cached to. */
        @JvmStatic
        fun deleteCachedFileAction(model: FileUploadModel, realm: Realm) {
            model.cachePath?.let {
                // The result of delete() is ignored; the path is cleared either way.
                File(it).delete()
                model.cachePath = null
            }
        }

        /** Every upload still queued or running is marked erroneous. */
        @JvmStatic
        fun markAllFilesErroneousAction(realm: Realm) {
            // Cancelled, DONE and ERROR records are left as they are.
            realm.where(FileUploadModel::class.java)
                .equalTo(FileUploadModel.FIELD_IS_CANCELLED, false)
                .`in`(FileUploadModel.FIELD_STATUS, arrayOf(
                    FileUploadModel.Status.PENDING.name,
                    FileUploadModel.Status.UPLOADING.name,
                    FileUploadModel.Status.CONFIRMING.name,
                ))
                .findAll().forEach {
                    it.status = FileUploadModel.Status.ERROR.name
                    Logger.main().w(TAG, "File status changed to erroneous: $it")
                }
        }

        /**
         * The destination name is taken on the server: the record is cancelled and a copy is
         * queued under the first free name "name (n).ext" in the same folder.
         */
        @JvmStatic
        fun enqueueConflictFileAction(uploader: InternalUploader, model: FileUploadModel, realm: Realm) {
            val dir = model.destDirectory
            val file = File(model.destPath)
            var taken: Boolean
            var n = 0
            var newPath: String
            do {
                // Numbering starts at 1: "/docs/a.txt" tries "/docs/a (1).txt", then "a (2).txt";
                // a name without an extension, such as "notes", becomes "notes (1)".
                n++
                val name = if (file.extension.isEmpty()) "${file.name} ($n)"
                else "${file.nameWithoutExtension} ($n).${file.extension}"
                // trimEnd leaves a single slash, so the root "/" gives "/a (1).txt".
                newPath = dir.trimEnd('/') + "/" + name
                // A name counts as taken when a stored node or any upload record, cancelled ones
                // included, already uses it.
                taken = realm.where(FileItemModel::class.java).equalTo("path", newPath).count() > 0 ||
                    realm.where(FileUploadModel::class.java).equalTo("destPath", newPath).count() > 0
            } while (taken)
            // The copy goes to the end of the queue through its new queuedAt and restarts at
            // progress 0.
            val copy = realm.copyFromRealm(model).apply {
                destPath = newPath
                status = FileUploadModel.Status.PENDING.name
                progress = 0f
                queuedAt = System.currentTimeMillis()
            }
            // Cancelling the original keeps the queue from taking it again.
            model.isCancelled = true
            realm.copyToRealm(copy)
            Logger.main().v(TAG, "Enqueued conflict copy: $copy")
        }
    }
}
