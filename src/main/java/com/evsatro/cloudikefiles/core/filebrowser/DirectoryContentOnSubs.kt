/*
 * Turns a directory path into a live stream of its full listing. subscribe starts a private
 * HandlerThread and merges seven change sources: Realm queries on five tables, emptyDirectoryRead
 * and operation-list changes. Every signal rebuilds the whole listing with buildDirectoryContent,
 * and results are delivered on the main thread. buildDirectoryContent keys entries by path:
 * FileItemModel rows form the base, uploads can add or enrich entries, and downloads, offline
 * state and cache paths only enrich entries already present. Cancelling the emitter disposes the
 * chain before stopping the thread and scheduler.
 */
package com.evsatro.cloudikefiles.core.filebrowser

import android.os.HandlerThread

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileCacheModel
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.util.ChangeObservableWrapper
import com.evsatro.cloudikelog.Logger

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class DirectoryContentOnSubs(private val dirPath: String) :
    ObservableOnSubscribe<List<FileItem>> {

    companion object {
        private const val TAG = "FsDirBuilder"
    }

    private lateinit var scheduler: Scheduler
    private lateinit var handlerThread: HandlerThread

    private lateinit var disposable: Disposable

    /**
     * All five queries run inside one Realm transaction, and use closes the Realm instance
     * afterwards. Keying the map by path lets each later table replace an entry with an enriched
     * copy.
     */
    private fun buildDirectoryContent(): List<FileItem> {
        val result = mutableMapOf<String, FileItem>()
        // The operation list is copied once before querying, so every item here is matched against
        // the same set of pending operations.
        val operationsOperationList = FileManager.operations.copyOfOperations
        FileManager.manager.realmInstance.use { realm ->
            realm.executeTransaction { r ->
                r.where(FileItemModel::class.java).apply {
                    equalTo("parentPath", dirPath)
                }.findAll().forEach {
                    result[it.path] =
                        FileItem.fromItemModel(
                            it,
                            operationsOperationList[it.path]?.operation
                        )
                }
                // Unfinished uploads into this directory are merged into an existing entry with
                // the same path. If there is no such entry, the upload alone creates a new one, so
                // files still uploading appear in the listing.
                r.where(FileUploadModel::class.java).apply {
                    equalTo("destDirectory", dirPath)
                    and()
                    // not() negates only the following equalTo, which excludes FINALIZED uploads.
                    not()
                    equalTo("status", FileUploadModel.Status.FINALIZED.name)
                }.findAll().forEach {
                    result[it.destPath] =
                        result[it.destPath]
                            ?.let { fileItem -> FileItem.fromItemAndUpload(fileItem, it) }
                            ?: FileItem.fromUploadModel(it)
                }
                r.where(FileDownloadModel::class.java).apply {
                    equalTo("remoteDir", dirPath)
                    and()
                    not()
                    equalTo("status", FileDownloadModel.Status.FINALIZED.name)
                }.findAll().forEach {
                    // A download whose source path is not already listed is dropped rather than
                    // added.
                    result[it.sourcePath]?.let { fileItem ->
                        result[it.sourcePath] = FileItem.fromItemAndDownload(fileItem, it)
                    }
                }
                r.where(FileOfflineModel::class.java).apply {
                    equalTo("remoteDir", dirPath)
                    // With no explicit and(), Realm joins these conditions with AND, and not()
                    // negates the in(). Rows in DELETE_REQUIRED or DELETING state are therefore
                    // skipped.
                    not()
                    `in`(
                        "status",
                        arrayOf(
                            FileOfflineModel.Status.DELETE_REQUIRED.name,
                            FileOfflineModel.Status.DELETING.name
                        )
                    )
                }.findAll().forEach {
                    result[it.remotePath]?.let { fileItem ->
                        result[it.remotePath] = FileItem.fromItemAndOffline(fileItem, it)
                    }
                }
                r.where(FileCacheModel::class.java).apply {
                    equalTo("parentPath", dirPath)
                }.findAll().forEach {
                    result[it.path]?.let { fileItem ->
                        if (fileItem.version == it.version)
                            result[it.path] = FileItem.fromItemAndCachePath(fileItem, it.cachePath)
                    }
                }
            }
        }
        // mutableMapOf keeps insertion order, so base rows come first, followed by entries created
        // only from uploads.
        return result.values.toList()
    }

    override fun subscribe(emitter: ObservableEmitter<List<FileItem>>) {
        // Each subscription gets its own thread and scheduler, and both are released in the
        // cancellable below.
        val handlerThread = BackgroundThread("DirectoryContentOnSubs-background").apply { start() }
        val scheduler = handlerThread.looper.let { AndroidSchedulers.from(it) }

        // These change queries do not filter on status, so a change to any matching row, including
        // a finalized one, triggers a rebuild.
        val observables = listOf(
            Observable.create(ChangeObservableWrapper({ realm ->
                realm.where(FileItemModel::class.java).apply {
                    equalTo("parentPath", dirPath)
                }.findAll()
            })),
            Observable.create(ChangeObservableWrapper({ realm ->
                realm.where(FileUploadModel::class.java).apply {
                    equalTo("destDirectory", dirPath)
                }.findAll()
            })),
            Observable.create(ChangeObservableWrapper({ realm ->
                realm.where(FileDownloadModel::class.java).apply {
                    equalTo("remoteDir", dirPath)
                }.findAll()
            })),
            Observable.create(ChangeObservableWrapper({ realm ->
                realm.where(FileOfflineModel::class.java).apply {
                    equalTo("remoteDir", dirPath)
                }.findAll()
            })),
            Observable.create(ChangeObservableWrapper({ realm ->
                realm.where(FileCacheModel::class.java).apply {
                    equalTo("parentPath", dirPath)
                }.findAll()
            })),
            FileManager.browser.emptyDirectoryRead,
            FileManager.operations.operationListChangeObservable
        )

        // subscribeOn and unsubscribeOn run the subscribe and dispose of the merged sources on the
        // background looper thread.
        val disposable = Observable.merge(observables)
            .subscribeOn(scheduler)
            .unsubscribeOn(scheduler)
            .toFlowable(BackpressureStrategy.BUFFER)
            .map {
                buildDirectoryContent()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                emitter.onNext(it)
            }, {
                // The error is logged and passed to emitter, so subscribers get a failure signal.
                Logger.main().e(TAG, "Error occurred", it)
                emitter.onError(it)
            }, {
                // Completion is only logged, and the outer emitter is left open.
                Logger.main().e(TAG, "onComplete should NOT happen")
            })
        emitter.setCancellable {
            // Disposing first lets the unsubscribe work reach the looper. quitSafely still
            // delivers messages that are already due before the thread stops.
            disposable.dispose()
            handlerThread.quitSafely()
            scheduler.shutdown()
        }
    }

    /**
     * A HandlerThread that adds debug logs when it starts running and when quitSafely is
     * requested.
     */
    class BackgroundThread(name: String) : HandlerThread(name) {
        override fun quitSafely(): Boolean {
            // The log line is written whatever quitSafely returns.
            return super.quitSafely().also {
                Logger.main().d(TAG, "Thread $name finishing")
            }
        }

        override fun run() {
            Logger.main().d(TAG, "Thread $name started")
            super.run()
        }
    }
}
