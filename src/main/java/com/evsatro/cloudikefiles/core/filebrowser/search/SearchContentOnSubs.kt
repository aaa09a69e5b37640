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
import io.reactivex.internal.operators.flowable.FlowableObserveOn
import io.reactivex.internal.operators.observable.ObservableCreate
import io.reactivex.internal.operators.observable.ObservableUnsubscribeOn
import sd.g_2
import sd.o_2
import sd.p_2
import sd.q
import sd.t_2
import vd.b_2

/**
 * Emits the search results as a list, rebuilt whenever the watched Realm tables, empty-directory
 * reads or the operation list change. The work runs on a dedicated thread that is created per
 * subscription.
 */
class SearchContentOnSubs(
    private val searchResult: Map<String, FileItem>,
): q<List<FileItem>> {

    private lateinit var handlerThread: HandlerThread
    private lateinit var scheduler: t_2
    private lateinit var disposable: b_2

    companion object {
        private const val TAG = "FsSearchContent"
        /**
         * The subscription is disposed before the thread quits, so no new rebuild is queued on a
         * looper that is shutting down.
         */
        private fun disposeResources(subs: SearchContentOnSubs) {
            subs.disposable.dispose()
            subs.handlerThread.quitSafely()
            subs.scheduler.e()
        }
        private fun logError(e: Throwable) {
            Logger.main().e(TAG, "Error occurred", e)
        }
        /**
         * Logged as an error because the merged sources are expected to keep running until the
         * emitter is cancelled.
         */
        private fun logCompletionWarning() {
            Logger.main().e(TAG, "onComplete should NOT happen")
        }
        // Overlays pending upload, download and offline states from Realm onto the result items
        private fun fillStatusFromRealm(
            filePathArray: Array<String>,
            outputMap: MutableMap<String, FileItem>,
            realm: io.realm.t_2,
        ) {
            realm.d0(FileUploadModel::class.java).apply {
                f(FileUploadModel::destPath.name, filePathArray)
                a(false)
                g()
                b(FileUploadModel::status.name, FileUploadModel.Status.FINALIZED.name)
                d().forEach {
                    // Uploads may add entries that were not in the search result, using
                    // fromUploadModel. Downloads and offline records below only update paths that
                    // are already present.
                    outputMap[it.destPath] = outputMap[it.destPath]?.let { origValue ->
                        FileItem.fromItemAndUpload(origValue, it)
                    }?: FileItem.fromUploadModel(it)
                }
            }
            realm.d0(FileDownloadModel::class.java).apply {
                f(FileDownloadModel::sourcePath.name, filePathArray)
                a(false)
                g()
                b(FileDownloadModel::status.name, FileDownloadModel.Status.FINALIZED.name)
                d().forEach {
                    // A download for a path missing from outputMap is ignored.
                    outputMap[it.sourcePath]?.let { origValue ->
                        outputMap[it.sourcePath] = FileItem.fromItemAndDownload(origValue, it)
                    }
                }
            }
            realm.d0(FileOfflineModel::class.java).apply {
                f(FileOfflineModel::remotePath.name, filePathArray)
                g()
                f(
                    FileOfflineModel::status.name,
                    arrayOf(
                        FileOfflineModel.Status.DELETE_REQUIRED.name,
                        FileOfflineModel.Status.DELETING.name
                    )
                )
                d().forEach {
                    outputMap[it.remotePath]?.let { origValue ->
                        outputMap[it.remotePath] = FileItem.fromItemAndOffline(origValue, it)
                    }
                }
            }
        }
        /**
         * The Unit argument is the change signal from the merged stream and is not used. This is
         * reached through CallbackDispatcher.apply.
         */
        fun loadDirectoryContent(
            subs: SearchContentOnSubs,
            filePathArray: Array<String>,
            it: Unit,
        ) = subs.buildDirectoryContent(filePathArray)

        private fun emitList(
            emitter: p_2<List<FileItem>>,
            list: List<FileItem>,
        ) = emitter.onNext(list)
    }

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

    private fun buildDirectoryContent(
        filePathArray: Array<String>
    ): List<FileItem> {
        // The pool is read once so that the filter and the merge use the same snapshot even if
        // operations change meanwhile.
        val operationPool = FileManager.operations.copyOfOperations

        // Items with a pending OperationDelete are dropped. Every other item is merged with its
        // operation, or with null when it has none.
        val outputMap = searchResult
            .filter { operationPool[it.key]?.operation !is OperationDelete}
            .toMutableMap()
            .mapValuesTo(mutableMapOf()) {
                FileItem.fromItemAndOperation(it.value, operationPool[it.key]?.operation)
            }

        // The Realm instance is closed by use when the read finishes, including when it throws.
        FileManager.manager.realmInstance.use {
            it.R { realm ->
                fillStatusFromRealm(filePathArray, outputMap, realm)
            }
        }

        return outputMap.values.toList()
    }


    override fun subscribe(
        emitter: p_2<List<FileItem>>
    ) {
        // A new thread is started on every subscribe. It is stopped by disposeResources when the
        // emitter is cancelled.
        handlerThread = BackgroundThread("SearchContentOnSubs-background").apply { start() }
        scheduler = ud.a_2.a(handlerThread.looper)
        // The path set is fixed for the life of this subscription. Later changes to searchResult
        // are not picked up.
        val filePathArray = searchResult.keys.toTypedArray()

        val bufferSize = g_2.b
        zd.b_2.c(bufferSize, "bufferSize")
        // Rebuilds the content whenever any of the watched sources changes
        disposable = FlowableObserveOn(
            io.reactivex.internal.operators.flowable.a_2(
                ObservableUnsubscribeOn(
                    o_2.h(
                        listOf(
                            ObservableCreate(ChangeObservableWrapper({ realm: io.realm.t_2 ->
                                realm.d0(FileItemModel::class.java).apply {
                                    // Each watched query is limited to the result paths, so
                                    // changes to other files do not trigger a rebuild.
                                    f(FileItemModel::path.name, filePathArray)
                                }.d()
                            })),
                            ObservableCreate(ChangeObservableWrapper({ realm: io.realm.t_2 ->
                                realm.d0(FileUploadModel::class.java).apply {
                                    f(FileUploadModel::destPath.name, filePathArray)
                                }.d()
                            })),
                            ObservableCreate(ChangeObservableWrapper({ realm: io.realm.t_2 ->
                                realm.d0(FileDownloadModel::class.java).apply {
                                    f(FileDownloadModel::sourcePath.name, filePathArray)
                                }.d()
                            })),
                            ObservableCreate(ChangeObservableWrapper({ realm: io.realm.t_2 ->
                                realm.d0(FileOfflineModel::class.java).apply {
                                    f(FileOfflineModel::remotePath.name, filePathArray)
                                }.d()
                            })),
                            FileManager.browser.emptyDirectoryRead,
                            FileManager.operations.operationListChangeObservable,
                        )
                    ).g(zd.a_2.a).p(scheduler),
                    scheduler,
                ).r(),
                CallbackDispatcher(this, 0, filePathArray),
            ),
            ud.a_2.b(),
            bufferSize,
        ).n(
            { emitList(emitter, it) },
            { logError(it) },
            { logCompletionWarning() },
        )

        // All lateinit fields are assigned above this line, so cancellation cannot reach an
        // uninitialised field.
        emitter.c { disposeResources(this) }
    }
}
