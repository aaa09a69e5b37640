/*
 * Keeps a Realm-backed queue of uploads, where each local file or content Uri becomes a
 * FileUploadModel keyed by its full remote path. Path sources start as PENDING, while Uri sources
 * start as CACHING and are passed to UploadCacheStreamer once their transaction commits. Whenever
 * enqueueing adds or replaces a record, startUploader submits an InternalUploader to a one-thread
 * executor, so that at most two uncancelled uploaders are running or waiting. start must run
 * before uploads can begin: it creates the executor, retries on network changes and starts the
 * streamer. stop tears these down and returns a Completable that finishes once both the executor
 * and the streamer have stopped.
 */
package com.evsatro.cloudikefiles.core.upload

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.core.exception.InvalidFileNameException
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.cloudikefiles.core.upload.event.UploaderEvent
import com.evsatro.cloudikefiles.util.WaitExecutorOnSubs
import com.evsatro.cloudikefiles.util.checkFileName
import com.evsatro.cloudikefiles.util.mutuallyExclusiveNull
import com.evsatro.cloudikefiles.util.safePathEnd
import com.evsatro.cloudikelog.Logger
import content.resolveContentName
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.SingleSubject
import io.realm.Realm
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class FileUploader {
    companion object {
        const val TAG = "FsUpLdr"

        internal val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        /**
         * Returns true only when every permission in PERMISSIONS is granted to
         * FileManager.context; an empty array yields true.
         */
        fun checkSelfPermissions(): Boolean {
            return PERMISSIONS.map {
                ContextCompat.checkSelfPermission(FileManager.context, it)
            }.let { if (it.isEmpty()) true else it.all { it == PackageManager.PERMISSION_GRANTED } }
        }
    }

    // строка - полный путь к загружаемому файлу, флаг - нужно ли вызвать startUploader -
    // то есть добавлен ли новый файл в очередь
    data class EnqueueTransResult(
        val remoteFilePath: String,
        val isQueueUpdated: Boolean,
        val newManagedModel: FileUploadModel?
    )

    /**
     * errorList holds one name-validation failure per rejected file. remotePaths holds the full
     * destination path of every accepted file, in input order, including paths that were already
     * queued and so were left unchanged.
     */
    data class EnqueueResult(
        val errorList: List<Exception>,
        val remotePaths: List<String>
    )

    /**
     * Stored on each FileUploadModel as its name string.
     */
    enum class OverwriteMode {
        NOT_OVERWRITE,
        OVERWRITE,
        UPDATE
    }

    /**
     * Exactly one of localPath and localUri must be non-null; enqueueFileInTransaction enforces
     * this with require.
     */
    data class SourceFile(
        val localPath: String?,
        val localUri: Uri?,
        val fileSize: Long,
        val fileLastModified: Long,
        val destDirPath: String,
        val destName: String,
        val overwriteMode: OverwriteMode
    ) {
        companion object {
            fun fromFilePath(
                filePath: String,
                destDirPath: String,
                destName: String? = null,
                overwriteMode: OverwriteMode
            ): SourceFile {
                // Size and modification time are read from disk now; for a missing file,
                // java.io.File reports 0 for both.
                val file = File(filePath)
                return SourceFile(
                    localPath = filePath,
                    localUri = null,
                    fileSize = file.length(),
                    fileLastModified = file.lastModified(),
                    destDirPath = destDirPath,
                    destName = destName ?: file.name,
                    overwriteMode = overwriteMode
                )
            }

            /**
             * The size is left at 0 and the modification time is set to now, because neither is
             * queried from the Uri. If no destName is given and DISPLAY_NAME cannot be resolved,
             * an IllegalArgumentException is thrown.
             */
            fun fromUri(
                fileUri: Uri,
                destDirPath: String,
                destName: String? = null,
                overwriteMode: OverwriteMode
            ): SourceFile = SourceFile(
                localPath = null,
                localUri = fileUri,
                fileSize = 0L,
                fileLastModified = System.currentTimeMillis(),
                destDirPath = destDirPath,
                destName = destName ?: FileManager.context.resolveContentName(fileUri, MediaStore.MediaColumns.DISPLAY_NAME)
                            ?: throw IllegalArgumentException("Can't retrieve file name from Uri: $fileUri"),
                overwriteMode = overwriteMode
            )
        }
    }

    /**
     * Streams CACHING models; it is started in start and stopped in stop together with the
     * executor.
     */
    private val cacheStreamer = UploadCacheStreamer(this)

    /**
     * One core thread, one max thread and an unbounded queue: uploaders run strictly one at a time
     * and the others wait in the queue. Only InternalUploader may be submitted, because both hooks
     * cast the Runnable.
     */
    inner class UploadExecutor : ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>()
    ) {
        override fun beforeExecute(thread: Thread, r: Runnable) {
            super.beforeExecute(thread, r)
            val uploader = r as InternalUploader
            uploader.setThread(thread)
            // The running uploader is no longer in the queue, so startUploader counts it through
            // this reference.
            activeUploader.set(uploader)
        }

        override fun afterExecute(r: Runnable, t: Throwable?) {
            super.afterExecute(r, t)
            // Cleared after every run, including one that ended with a throwable.
            activeUploader.set(null)
        }
    }

    private val activeUploader = AtomicReference<InternalUploader?>(null)
    /**
     * Non-null and not yet complete while a stop is in progress; start refuses to run in that
     * state.
     */
    private var stopSubj: CompletableSubject? = null
    private var uploadExecutor: UploadExecutor? = null
    private var waitExecutorDisposable: Disposable? = null
    private var networkConditionDisposable: Disposable? = null

    /**
     * Returns null when destName passes validation; otherwise returns an exception that carries
     * the error code and the source path or Uri.
     */
    private fun checkFileName(file: SourceFile): InvalidFileNameException? =
        file.destName.let { fileName ->
            fileName.checkFileName()?.let { code ->
                InvalidFileNameException(code, file.localUri, file.localPath, fileName)
            }
        }

    /**
     * Invalid names are collected into the result instead of being thrown. Any exception from
     * Realm or the streamer propagates, and chunks committed before it stay queued.
     */
    private fun enqueueFiles(
        sourceFiles: List<SourceFile>,
    ): EnqueueResult {
        val fileNameExceptions = mutableListOf<InvalidFileNameException>()
        val filePathsList: MutableList<String> = ArrayList(sourceFiles.size)
        var isQueueUpdated = false

        // Each chunk of 50 gets its own transaction; for example, 120 files give transactions of
        // 50, 50 and 20.
        sourceFiles.chunked(50).forEach { files ->
            val validFiles = mutableListOf<SourceFile>().apply {
                files.forEach { file ->
                    checkFileName(file).let {
                        if (it == null) add(file) else fileNameExceptions.add(it)
                    }
                }
            }
            FileManager.manager.realmInstance.use { realm ->
                val fileModels = mutableListOf<FileUploadModel>()
                realm.executeTransaction {
                    validFiles.forEach { file ->
                        enqueueFileInTransaction(file, realm).let { result ->
                            filePathsList.add(result.remoteFilePath)
                            // One added or replaced record in any chunk is enough to start the
                            // uploader later.
                            isQueueUpdated = result.isQueueUpdated || isQueueUpdated
                            result.newManagedModel?.let { model ->
                                if (model.status == FileUploadModel.Status.CACHING.name) {
                                    fileModels.add(model)
                                }
                            }
                        }
                    }
                }
                // Streaming starts only after the chunk's transaction has committed, while the
                // Realm that owns these managed models is still open.
                fileModels.forEach { cacheStreamer.startStreaming(it) }
            }
        }

        // Called once per batch; a batch made only of already-queued paths leaves the executor
        // untouched.
        if (isQueueUpdated) startUploader()

        return EnqueueResult(fileNameExceptions, filePathsList)
    }

    /**
     * Must run inside a transaction on realm. The full destination path is the deduplication key.
     */
    private fun enqueueFileInTransaction(
        file: SourceFile,
        realm: Realm
    ): EnqueueTransResult {
        require(mutuallyExclusiveNull(file.localPath, file.localUri)) {
            "Only one of localPath and localUri must be non-null"
        }

        val fullDestPath: String = file.destDirPath.safePathEnd() + file.destName

        val fileLastInDb: FileUploadModel? =
            realm.where(FileUploadModel::class.java).apply {
                equalTo("destPath", fullDestPath)
            }.findFirst()

        var isFileUpdated = false
        val managedModel = FileUploadModel().apply {
            destPath = fullDestPath
            destDirectory = file.destDirPath
            sourcePath = file.localPath
            sourceUri = file.localUri?.toString()
            fileLength = file.fileSize
            fileLastModified = file.fileLastModified
            // Uri sources wait for caching by the streamer, while path sources are immediately
            // ready for the uploader.
            status = if (sourceUri == null) {
                FileUploadModel.Status.PENDING.name
            } else {
                FileUploadModel.Status.CACHING.name
            }
            overwriteMode = file.overwriteMode.name
            queuedAt = System.currentTimeMillis()
        }.run {
            // There are three cases. If the existing record is DONE, FINALIZED or cancelled, it is
            // replaced. If it is still active, nothing is inserted and the result carries null. If
            // there is no record, a new one is inserted. For example, enqueuing the same path
            // twice while the first is PENDING yields a null model and isQueueUpdated false for
            // the second.
            if (
                fileLastInDb != null &&
                (fileLastInDb.status in listOf(
                    FileUploadModel.Status.DONE.name,
                    FileUploadModel.Status.FINALIZED.name
                ) || fileLastInDb.isCancelled)
            ) {
                // The version is copied before the old row is deleted.
                version = fileLastInDb.version
                fileLastInDb.deleteFromRealm()
                realm.copyToRealm(this).also {
                    Logger.main().v(TAG, "Enqueued file (replaced): $it")
                    isFileUpdated = true
                }
            } else if (fileLastInDb != null) {
                Logger.main().w(TAG, "Uploading already enqueued: $fileLastInDb")
                null
            } else {
                realm.copyToRealm(this).also {
                    Logger.main().v(TAG, "Enqueued file: $it")
                    isFileUpdated = true
                }
            }
        }

        managedModel?.apply {
            if (status == FileUploadModel.Status.CACHING.name) {
                // Set on the managed copy inside the transaction, so the cache path is persisted
                // with the record.
                cachePath = UploadCacheStreamer.getDestCachePath(this)
            }
        }

        return EnqueueTransResult(fullDestPath, isFileUpdated, managedModel)
    }

    /**
     * The record is only flagged as cancelled, not deleted, so a later enqueue of the same path
     * replaces it. An unknown path is a no-op. Release failures are logged, not thrown, so the
     * other paths in the same transaction still get cancelled.
     */
    private fun cancelFileInTransaction(fullDestPath: String, realm: Realm) {
        realm.where(FileUploadModel::class.java).apply {
            equalTo("destPath", fullDestPath)
        }.run {
            findFirst()?.let {
                it.isCancelled = true
                cacheStreamer.cancelStreaming(it)
                it.sourceUri?.let { u ->
                    try {
                        FileManager.context.contentResolver.releasePersistableUriPermission(
                            Uri.parse(u), Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                        Logger.main().v(TAG, "Persistable uri permission released for model $it")
                    } catch (e: Exception) {
                        Logger.main().w(TAG, "Error releasing persistable uri permission for model $it", e)
                    }
                }
            }
        }
    }

    @MainThread
    fun getItemObservable(remoteFilePath: String): Observable<FileItem> {
        // Observable.create runs a fresh UploadItemContentOnSubs for each subscriber.
        return Observable.create(UploadItemContentOnSubs(remoteFilePath))
    }

    @MainThread
    fun getQueueObservable(sort: FileTreeBrowser.Sort = FileTreeBrowser.Sort.NO_SORTING): Observable<List<FileItem>> {
        // The comparator is applied to every emitted list, not just the first one.
        return Observable.create(UploadQueueContentOnSubs())
            .map { list -> list.sortedWith(sort.comparator) }
    }

    /**
     * Holds the background enqueue and cancel work; stop clears it, and a batch disposed that way
     * never signals its returned subject.
     */
    private val enqueueDisposable = CompositeDisposable()
    /**
     * Runs synchronously on the caller's thread, including the Realm transactions; the remote name
     * is the local file name.
     */
    fun enqueueFile(
        localPath: String,
        destDirPath: String,
        overwriteMode: OverwriteMode
    ): EnqueueResult = enqueueFiles(listOf(SourceFile.fromFilePath(
        filePath = localPath,
        destDirPath = destDirPath,
        destName = null,
        overwriteMode = overwriteMode
    )))

    fun enqueueFile(
        localPath: String,
        destDirPath: String,
        destName: String,
        overwriteMode: OverwriteMode
    ): EnqueueResult = enqueueFiles(listOf(SourceFile.fromFilePath(
        filePath = localPath,
        destDirPath = destDirPath,
        destName = destName,
        overwriteMode = overwriteMode
    )))

    /**
     * A failure to take the permission is only logged, and the Uri is enqueued anyway.
     */
    fun enqueueFile(
        fileUri: Uri,
        destDirPath: String,
        overwriteMode: OverwriteMode
    ): EnqueueResult {
        safeTakePersistableUriPermission(fileUri)
        return enqueueFiles(listOf(SourceFile.fromUri(
            fileUri = fileUri,
            destDirPath = destDirPath,
            destName = null,
            overwriteMode = overwriteMode
        )))
    }

    fun enqueueFile(
        fileUri: Uri,
        destDirPath: String,
        destName: String,
        overwriteMode: OverwriteMode
    ): EnqueueResult {
        safeTakePersistableUriPermission(fileUri)
        return enqueueFiles(listOf(SourceFile.fromUri(
            fileUri = fileUri,
            destDirPath = destDirPath,
            destName = destName,
            overwriteMode = overwriteMode
        )))
    }

    /**
     * The work starts immediately on the io scheduler, not when the returned Single is subscribed,
     * and the SingleSubject keeps the result for late subscribers. If any Uri's name cannot be
     * resolved, the whole batch fails before enqueueFiles runs, even though permissions for
     * earlier Uris were already taken.
     */
    @MainThread
    fun enqueueFilesFromUris(
        fileUris: List<Uri>,
        destDirPath: String,
        overwriteMode: OverwriteMode
    ): Single<EnqueueResult> {
        val subject = SingleSubject.create<EnqueueResult>()
        enqueueDisposable.add(Single.create<EnqueueResult> { emitter ->
            val sourceFiles = mutableListOf<SourceFile>().apply {
                fileUris.forEach { uri ->
                    safeTakePersistableUriPermission(uri)
                    add(SourceFile.fromUri(
                        fileUri = uri,
                        destDirPath = destDirPath,
                        destName = null,
                        overwriteMode = overwriteMode
                    ))
                }
            }
            emitter.onSuccess(enqueueFiles(sourceFiles))
        }.subscribeOn(Schedulers.io()).subscribeBy(
            onSuccess = { subject.onSuccess(it) },
            onError = { e ->
                Logger.main().e(TAG, "Error enqueueing files from uris", e)
                subject.onError(e)
            }
        ))
        return subject
    }

    /**
     * File sizes and timestamps are read on the io thread; the result is delivered the same way as
     * in enqueueFilesFromUris.
     */
    @MainThread
    fun enqueueFilesFromPaths(
        filePaths: List<String>,
        destDirPath: String,
        overwriteMode: OverwriteMode
    ): Single<EnqueueResult> {
        val subject = SingleSubject.create<EnqueueResult>()
        enqueueDisposable.add(Single.create<EnqueueResult> { emitter ->
            val sourceFiles = filePaths.map { path ->
                SourceFile.fromFilePath(
                    filePath = path,
                    destDirPath = destDirPath,
                    destName = null,
                    overwriteMode = overwriteMode
                )
            }
            emitter.onSuccess(enqueueFiles(sourceFiles))
        }.subscribeOn(Schedulers.io()).subscribeBy(
            onSuccess = { subject.onSuccess(it) },
            onError = { e ->
                Logger.main().e(TAG, "Error enqueueing files from paths", e)
                subject.onError(e)
            }
        ))
        return subject
    }

    /**
     * Only SecurityException is caught and turned into false; any other exception reaches the
     * caller.
     */
    private fun safeTakePersistableUriPermission(
        uri: Uri,
        modeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION
    ): Boolean = try {
        FileManager.context.contentResolver.takePersistableUriPermission(uri, modeFlags)
        Logger.main().v(TAG, "Persistable uri permission taken for uri: '$uri'")
        true
    } catch (e: SecurityException) {
        Logger.main().w(TAG, "Can't take persistable uri permission for uri '$uri'", e)
        false
    }

    /**
     * Runs synchronously on the caller's thread in a single transaction.
     */
    fun cancelFile(fullDestPath: String) {
        FileManager.manager.realmInstance.use { realm ->
            realm.executeTransaction { cancelFileInTransaction(fullDestPath, realm) }
        }
    }

    /**
     * Each chunk of 100 paths gets its own transaction; for example, 250 paths give 100, 100 and
     * 50. If a later chunk fails, earlier chunks stay cancelled.
     */
    fun cancelFiles(fullDestPaths: List<String>): Completable {
        val subject = CompletableSubject.create()
        enqueueDisposable.add(Completable.create { emitter ->
            fullDestPaths.chunked(100).forEach { paths ->
                FileManager.manager.realmInstance.use { realm ->
                    realm.executeTransaction {
                        paths.forEach { path ->
                            cancelFileInTransaction(path, realm)
                        }
                    }
                }
            }
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).subscribeBy(
            onError = { e ->
                Logger.main().e(TAG, "Error cancelling files", e)
                subject.onError(e)
            },
            onComplete = { subject.onComplete() }
        ))
        return subject
    }

    /**
     * Only a DONE record becomes FINALIZED; a record in any other status is left untouched.
     */
    internal fun finalizeDoneUploading(filePath: String) {
        FileManager.manager.realmInstance.use { realm ->
            realm.executeTransaction { transactionRealm ->
                transactionRealm.where(FileUploadModel::class.java)
                    .equalTo("destPath", filePath)
                    .equalTo("status", FileUploadModel.Status.DONE.name)
                    .findFirst()?.let {
                        it.status = FileUploadModel.Status.FINALIZED.name
                        Logger.main().d(TAG, "File status changed: $it")
                    }
            }
        }
    }

    /**
     * Matches destDirectory exactly as it was stored, which is destDirPath as the caller passed
     * it, before safePathEnd.
     */
    internal fun finalizeDoneUploadings(dirPath: String) {
        FileManager.manager.realmInstance.use { realm ->
            realm.executeTransaction { transactionRealm ->
                transactionRealm.where(FileUploadModel::class.java)
                    .equalTo("destDirectory", dirPath)
                    .equalTo("status", FileUploadModel.Status.DONE.name)
                    .findAll()
                    .forEach {
                        it.status = FileUploadModel.Status.FINALIZED.name
                        Logger.main().d(TAG, "File status changed: $it")
                    }
            }
        }
    }

    /**
     * A BehaviorSubject replays the latest event to new subscribers; every InternalUploader
     * receives it and publishes through it.
     */
    private val uploadStatusInternal = BehaviorSubject.createDefault(
        UploaderEvent("", 1f, true, false, null, 0)
    )

    /**
     * Events are delivered on the main thread regardless of which uploader thread emitted them.
     */
    private val uploadStatus: Observable<UploaderEvent> = uploadStatusInternal
        .observeOn(AndroidSchedulers.mainThread())

    fun getUploadStatus() = uploadStatus

    /**
     * Synchronized with startUploader and stop. The executor and the network subscription are
     * recreated only when they are missing, shut down or disposed, so repeated calls are harmless.
     */
    @Synchronized
    internal fun start() {
        Logger.main().v(TAG, "Uploader starting")
        if (stopSubj?.hasComplete() == false)
            throw IllegalStateException("File uploader did not stopped yet")

        if (
            uploadExecutor.let {
                it == null || it.isShutdown || it.isTerminating
            }
        ) {
            uploadExecutor = UploadExecutor()
        }

        // Every network state change tries to start an uploader
        if (networkConditionDisposable.let { it == null || it.isDisposed }) {
            networkConditionDisposable = FileManager.manager.networkCondition.subscribe {
                startUploader()
            }
        }

        cacheStreamer.start()
    }

    /**
     * Counts the running uploader and the queued ones, ignoring cancelled ones, and submits a new
     * one only when fewer than two remain. For example, one running plus none queued gives 1, so
     * one is submitted; one running plus one queued gives 2, so none is. Does nothing while the
     * executor is null or shut down.
     */
    @Synchronized
    internal fun startUploader() {
        val active = activeUploader.get()
        val activeCount = if (active == null || active.isCancelled()) 0 else {
            Logger.main().v(TAG, "Active uploader found")
            1
        }
        uploadExecutor?.takeUnless { it.isShutdown }?.run {
            val activeInQueue = queue.map { it as InternalUploader }
                .fold(0) { summ, it -> if (it.isCancelled()) summ else summ.inc() }
            Logger.main().v(TAG, "Number of uploaders: ${activeCount + activeInQueue}")
            if ((activeCount + activeInQueue) < 2) {
                execute(InternalUploader(uploadStatusInternal))
            }
        }
    }

    /**
     * Repeated calls during a stop reuse the same stopSubj; the streamer is asked to stop on every
     * call.
     */
    @Synchronized
    internal fun stop(): Completable {
        Logger.main().i(TAG, "Uploader is stopping")
        enqueueDisposable.clear()
        val streamerStop = cacheStreamer.stop()
        // A new stop subject is created only when no stop is in progress
        if (stopSubj == null || stopSubj!!.hasComplete()) {
            // Disposed first so that network changes cannot submit uploaders while shutting down.
            networkConditionDisposable?.dispose()
            stopSubj = CompletableSubject.create()
            uploadExecutor.let { executor ->
                if (executor != null && !executor.isShutdown) {
                    // The waiter is subscribed before shutdownNow so it observes the termination.
                    waitExecutorDisposable = Completable
                        .create(WaitExecutorOnSubs(executor))
                        .subscribe {
                            Logger.main().v(TAG, "Uploader executor stopped")
                            stopSubj?.onComplete()
                        }
                    // Interrupts the running uploader and drops the queued ones.
                    executor.shutdownNow()
                } else {
                    Logger.main().v(TAG, "Uploader executor already stopped")
                    stopSubj?.onComplete()
                }
            }
        }
        // Completes only when both the executor wait and the streamer stop have completed.
        return stopSubj!!.mergeWith(streamerStop)
    }
}
