/*
 * Produces a live list of search-result items whose state reflects pending file operations and
 * Realm upload, download and offline records. On subscribe it starts a dedicated looper thread. It
 * then merges Realm change streams for the result paths with two FileManager change streams, and
 * rebuilds the whole list on every signal. Each list is delivered to the emitter on the main
 * thread. Cancelling the outer subscription disposes the inner one, quits the thread and shuts
 * down its scheduler.
 */
package com.evsatro.cloudikefiles.core.filebrowser.search

import android.os.HandlerThread
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDelete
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
import io.reactivex.internal.operators.observable.ObservableCreate
import io.realm.Realm

class SearchContentOnSubs(
    private val searchResult: Map<String, FileItem>,
): ObservableOnSubscribe<List<FileItem>> {

    /**
     * These three are assigned only in subscribe; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var handlerThread: HandlerThread
    private lateinit var scheduler: Scheduler
    private lateinit var disposable: Disposable

    companion object {
        private const val TAG = "FsSearchContent"
        /**
         * Disposal goes through the scheduler because of unsubscribeOn, and quitSafely still runs
         * messages already queued before the looper stops.
         */
        private fun disposeResources(subs: SearchContentOnSubs) {
            subs.disposable.dispose()
            subs.handlerThread.quitSafely()
            subs.scheduler.shutdown()
        }
        private fun logError(e: Throwable) {
            Logger.main().e(TAG, "Error occurred", e)
        }
        /**
         * The merged sources are change streams, so completion is only logged and never forwarded
         * to the emitter.
         */
        private fun logCompletionWarning() {
            Logger.main().e(TAG, "onComplete should NOT happen")
        }
        // Overlays pending upload, download and offline states from Realm onto the result items
        private fun fillStatusFromRealm(
            filePathArray: Array<String>,
            outputMap: MutableMap<String, FileItem>,
            realm: Realm,
        ) {
            // Uploads can add items: a path missing from outputMap gets a new item built from the
            // upload record. For example, /a dropped for a pending OperationDelete but holding a
            // non-finalized upload comes back via fromUploadModel.
            realm.where(FileUploadModel::class.java).apply {
                `in`(FileUploadModel::destPath.name, filePathArray)
                and()
                not()
                equalTo(FileUploadModel::status.name, FileUploadModel.Status.FINALIZED.name)
                findAll().forEach {
                    outputMap[it.destPath] = outputMap[it.destPath]?.let { origValue ->
                        FileItem.fromItemAndUpload(origValue, it)
                    }?: FileItem.fromUploadModel(it)
                }
            }
            // Unlike uploads, downloads only update items already present, so a path dropped for a
            // pending delete stays dropped.
            realm.where(FileDownloadModel::class.java).apply {
                `in`(FileDownloadModel::sourcePath.name, filePathArray)
                and()
                not()
                equalTo(FileDownloadModel::status.name, FileDownloadModel.Status.FINALIZED.name)
                findAll().forEach {
                    outputMap[it.sourcePath]?.let { origValue ->
                        outputMap[it.sourcePath] = FileItem.fromItemAndDownload(origValue, it)
                    }
                }
            }
            // No and() is needed here because Realm joins conditions with AND by default. This
            // keeps offline records whose status is neither DELETE_REQUIRED nor DELETING.
            realm.where(FileOfflineModel::class.java).apply {
                `in`(FileOfflineModel::remotePath.name, filePathArray)
                not()
                `in`(
                    FileOfflineModel::status.name,
                    arrayOf(
                        FileOfflineModel.Status.DELETE_REQUIRED.name,
                        FileOfflineModel.Status.DELETING.name
                    )
                )
                findAll().forEach {
                    outputMap[it.remotePath]?.let { origValue ->
                        outputMap[it.remotePath] = FileItem.fromItemAndOffline(origValue, it)
                    }
                }
            }
        }
        /**
         * The change argument is ignored; every signal rebuilds the full list from scratch.
         */
        fun loadDirectoryContent(
            subs: SearchContentOnSubs,
            filePathArray: Array<String>,
            change: Unit,
        ) = subs.buildDirectoryContent(filePathArray)

        private fun emitList(
            emitter: ObservableEmitter<List<FileItem>>,
            list: List<FileItem>,
        ) = emitter.onNext(list)
    }

    /**
     * Logs when its loop starts and when quitSafely is called, so the lifetime of the search's
     * background looper shows in the log.
     */
    class BackgroundThread(
        name: String,
    ): HandlerThread(name) {
        override fun run() {
            Logger.main().d(TAG, "Thread $name started")
            super.run()
        }

        override fun quitSafely(): Boolean {
            return super.quitSafely().also {
                Logger.main().d(TAG, "Thread $name finishing")
            }
        }
    }

    /**
     * Takes a snapshot of pending operations, drops items whose pending operation is a delete,
     * merges any operation into the remaining items, then overlays Realm state.
     */
    private fun buildDirectoryContent(
        filePathArray: Array<String>
    ): List<FileItem> {
        val operationPool = FileManager.operations.copyOfOperations

        // Example: with results /a and /b and an OperationDelete pending on /a, only /b survives.
        // If /b has no operation, fromItemAndOperation receives null for it.
        val outputMap = searchResult
            .filter { operationPool[it.key]?.operation !is OperationDelete}
            .toMutableMap()
            .mapValuesTo(mutableMapOf()) {
                FileItem.fromItemAndOperation(it.value, operationPool[it.key]?.operation)
            }

        // use closes the Realm instance after the transaction, so each rebuild opens and releases
        // its own instance on the calling thread.
        FileManager.manager.realmInstance.use {
            it.executeTransaction { realm ->
                fillStatusFromRealm(filePathArray, outputMap, realm)
            }
        }

        // mapValuesTo into mutableMapOf keeps the filtered order of searchResult, and items added
        // from uploads come last.
        return outputMap.values.toList()
    }


    override fun subscribe(
        emitter: ObservableEmitter<List<FileItem>>
    ) {
        // The thread must be started before its looper is read; getLooper returns null for a
        // thread that is not alive.
        handlerThread = BackgroundThread("SearchContentOnSubs-background").apply { start() }
        scheduler = AndroidSchedulers.from(handlerThread.looper)
        // The paths are fixed at subscribe time and shared by the watched queries and the rebuild.
        // BackpressureStrategy.BUFFER queues signals without bound, so a burst of changes causes
        // one rebuild per signal and none is dropped.
        val filePathArray = searchResult.keys.toTypedArray()

        // Rebuilds the content whenever any of the watched sources changes
        disposable = Observable.merge(
            listOf(
                ObservableCreate(ChangeObservableWrapper({ realm: Realm ->
                    realm.where(FileItemModel::class.java).apply {
                        `in`(FileItemModel::path.name, filePathArray)
                    }.findAll()
                })),
                ObservableCreate(ChangeObservableWrapper({ realm: Realm ->
                    realm.where(FileUploadModel::class.java).apply {
                        `in`(FileUploadModel::destPath.name, filePathArray)
                    }.findAll()
                })),
                ObservableCreate(ChangeObservableWrapper({ realm: Realm ->
                    realm.where(FileDownloadModel::class.java).apply {
                        `in`(FileDownloadModel::sourcePath.name, filePathArray)
                    }.findAll()
                })),
                ObservableCreate(ChangeObservableWrapper({ realm: Realm ->
                    realm.where(FileOfflineModel::class.java).apply {
                        `in`(FileOfflineModel::remotePath.name, filePathArray)
                    }.findAll()
                })),
                FileManager.browser.emptyDirectoryRead,
                FileManager.operations.operationListChangeObservable,
            )
        )
            .subscribeOn(scheduler)
            .unsubscribeOn(scheduler)
            .toFlowable(BackpressureStrategy.BUFFER)
            .map { loadDirectoryContent(this, filePathArray, Unit) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { emitList(emitter, it) },
                { logError(it); emitter.onError(it) },
                { logCompletionWarning() },
            )

        // If the emitter is already disposed, RxJava runs this cancellable immediately, so
        // resources are still released.
        emitter.setCancellable { disposeResources(this) }
    }
}
