/*
 * Maintains a live list of the files kept offline and pushes it to an RxJava observer whenever the
 * offline, upload, download or file tables change. subscribe opens a Realm instance, attaches a
 * change listener to a query on each of the four tables and emits a first list straight away.
 * Every listener rebuilds the whole list from the offline rows through buildFileItemList and emits
 * it. On cancel, the listeners are removed and the Realm instance is closed.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikelog.Logger
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class OfflineStorageContentOnSubs : ObservableOnSubscribe<List<FileItem>> {
    private lateinit var realm: Realm
    private lateinit var offlineQuery: RealmQuery<FileOfflineModel>
    /**
     * The result sets and listeners live in fields so they stay referenced while registered and
     * can be detached in the cancel block.
     */
    private lateinit var offlineResults: RealmResults<FileOfflineModel>
    private lateinit var fileResults: RealmResults<FileItemModel>
    private lateinit var downloadResults: RealmResults<FileDownloadModel>
    private lateinit var uploadResults: RealmResults<FileUploadModel>
    private lateinit var offlineListener: OfflineChangeListener
    private lateinit var uploadListener: UploadChangeListener
    private lateinit var downloadListener: DownloadChangeListener
    private lateinit var fileListener: FileChangeListener

    override fun subscribe(emitter: ObservableEmitter<List<FileItem>>) {
        realm = FileManager.manager.realmInstance

        // Offline rows whose status is DELETE_REQUIRED or DELETING are left out. The query itself
        // is kept so the other listeners can run it again.
        offlineQuery = realm.where(FileOfflineModel::class.java).apply {
            not()
            `in`("status", arrayOf(
                FileOfflineModel.Status.DELETE_REQUIRED.name,
                FileOfflineModel.Status.DELETING.name))
        }
        offlineResults = offlineQuery.findAll()
        offlineListener = OfflineChangeListener(emitter)
        offlineResults.addChangeListener(offlineListener)

        // Every row in these three tables is watched, so any change in them causes a full rebuild
        // of the offline list.
        uploadResults = realm.where(FileUploadModel::class.java).findAll()
        uploadListener = UploadChangeListener(emitter)
        uploadResults.addChangeListener(uploadListener)

        downloadResults = realm.where(FileDownloadModel::class.java).findAll()
        downloadListener = DownloadChangeListener(emitter)
        downloadResults.addChangeListener(downloadListener)

        fileResults = realm.where(FileItemModel::class.java).findAll()
        fileListener = FileChangeListener(emitter)
        fileResults.addChangeListener(fileListener)

        // The first list is emitted right away, so subscribers get data without waiting for a
        // change.
        emitter.onNext(buildFileItemList(offlineResults))
        // Listeners are removed before the Realm instance that owns the results is closed.
        emitter.setCancellable {
            offlineResults.removeChangeListener(offlineListener)
            uploadResults.removeChangeListener(uploadListener)
            downloadResults.removeChangeListener(downloadListener)
            fileResults.removeChangeListener(fileListener)
            realm.close()
        }
    }

    private fun buildFileItemList(offlineModelList: RealmResults<FileOfflineModel>): List<FileItem> {
        val result = ArrayList<FileItem>()
        // A snapshot is iterated so the list cannot change while it is being walked. Each offline
        // row becomes one FileItem, looked up by its remotePath.
        for (e in offlineModelList.createSnapshot()) {
            val fileItem = FileItem.buildItem(realm, e.remotePath)
            result.add(fileItem)
        }
        Logger.main().d(TAG, "Built list: $result")
        return result
    }

    /**
     * Runs the offline query again. Listeners on the other tables call this, because their own
     * results are not offline rows.
     */
    private fun buildFileItemList() = buildFileItemList(offlineQuery.findAll())

    inner class OfflineChangeListener(
        private val emitter: ObservableEmitter<List<FileItem>>
    ) : RealmChangeListener<RealmResults<FileOfflineModel>> {
        // The results passed in are the live offline query results, so no new query is needed.
        override fun onChange(modelList: RealmResults<FileOfflineModel>) {
            // A disposed emitter only gets a warning in the log and receives nothing.
            if (!emitter.isDisposed) {
                emitter.onNext(buildFileItemList(modelList))
            } else {
                Logger.main().w(TAG, "Emitter is disposed")
            }
        }
    }

    inner class UploadChangeListener(
        private val emitter: ObservableEmitter<List<FileItem>>
    ) : RealmChangeListener<RealmResults<FileUploadModel>> {
        override fun onChange(results: RealmResults<FileUploadModel>) {
            if (!emitter.isDisposed) {
                emitter.onNext(buildFileItemList())
            } else {
                Logger.main().w(TAG, "Emitter is disposed")
            }
        }
    }

    inner class DownloadChangeListener(
        private val emitter: ObservableEmitter<List<FileItem>>
    ) : RealmChangeListener<RealmResults<FileDownloadModel>> {
        override fun onChange(results: RealmResults<FileDownloadModel>) {
            if (!emitter.isDisposed) {
                emitter.onNext(buildFileItemList())
            } else {
                Logger.main().w(TAG, "Emitter is disposed")
            }
        }
    }

    inner class FileChangeListener(
        private val emitter: ObservableEmitter<List<FileItem>>
    ) : RealmChangeListener<RealmResults<FileItemModel>> {
        override fun onChange(results: RealmResults<FileItemModel>) {
            if (!emitter.isDisposed) {
                emitter.onNext(buildFileItemList())
            } else {
                Logger.main().w(TAG, "Emitter is disposed")
            }
        }
    }

    companion object {
        private const val TAG = "FsOfflineContent"
    }

}
