/*
 * Manages files kept for offline use. Each file is a FileOfflineModel record in Realm that ties a
 * remote path to a unique local path and is paired with a local and a remote watcher, while
 * WorkerManager runs the inspector and the updater that act on the record's status. Adding,
 * removing, resyncing and reassigning each change records inside a Realm write transaction, and
 * workers are started only after that transaction commits. Removal only marks a record
 * DELETE_REQUIRED and leaves the actual deletion to the updater. start builds watchers for all
 * stored records, resets listed statuses to PENDING and starts the workers; stop tears down the
 * watchers and stops the workers.
 */
package com.evsatro.cloudikefiles.core.offline

import android.util.Log
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.cloudikefiles.util.safeParentPath
import com.evsatro.cloudikefiles.util.safePathEnd
import com.evsatro.cloudikelog.Logger
import io.reactivex.internal.operators.observable.ObservableCreate
import io.realm.Realm
import io.reactivex.Observable
import java.io.File
import java.util.UUID

class Offline {
    companion object {
        private const val TAG = "OfflineMgr"
    }

    /**
     * Watchers and inspector
     */
    internal val localFileWatcher = LocalFileWatcher()
    /**
     * The local watcher is keyed by local path and the remote watcher by remote path, so whenever
     * a record's paths change, both must be updated together.
     */
    internal val remoteFileWatcher = RemoteFileWatcher()
    internal val workerManager = WorkerManager()

    /**
     * Must run inside a write transaction on realm because copyToRealm needs one. Watchers start
     * before that transaction commits; the caller starts the inspector after it commits.
     */
    private fun createOfflineModelAndSetupWatchers(
        item: FileItem,
        localPath: String,
        realm: Realm
    ) = FileOfflineModel().apply {
        Log.d(TAG, "Creating offline model for $item; localPath: $localPath")
        this.localPath = localPath
        remotePath = item.path
        remoteDir = item.path.safeParentPath()
        version = item.version
        // The PENDING status is what lets the inspector, which addFile starts right afterwards,
        // pick up the new record.
        status = FileOfflineModel.Status.PENDING.name
    }.run {
        // copyToRealm returns the managed copy, and that copy is the function's result.
        realm.copyToRealm(this)
    }.also {
        Log.d(TAG, "Creating watchers")
        localFileWatcher.addObserver(localPath)
        remoteFileWatcher.addObserver(item.path)
    }

    /**
     * The model is not deleted here; it is marked DELETE_REQUIRED and the updater removes it. This
     * write also needs an open transaction; the caller starts the updater after it commits.
     */
    private fun destroyOfflineModelAndWatchers(model: FileOfflineModel) {
        Log.d(TAG, "Destroying offline model $model")
        Log.d(TAG, "Destroying watchers")
        localFileWatcher.removeObserver(model.localPath)
        remoteFileWatcher.removeObserver(model.remotePath)
        // Mark the model for deletion
        model.status = FileOfflineModel.Status.DELETE_REQUIRED.name
    }

    /**
     * Offline storage viewer
     */
    fun getStorageObservable(
        sort: FileTreeBrowser.Sort = FileTreeBrowser.Sort.NO_SORTING
    ): Observable<List<FileItem>> {
        return OfflineStorageContentOnSubs().run {
            ObservableCreate(this)
                .map {
                    // Every emitted list is re-sorted with the comparator of the chosen sort. The
                    // default is NO_SORTING.
                    it.sortedWith(sort.comparator)
                }
        }
    }

    /**
     * Add and remove files
     */

    private fun makeLocalPathForOffline(
        item: FileItem
    ) = UUID.randomUUID().toString().run {
        "${FileManager.cache.getOfflineDirPath(true)}$this${File.separator}${File(item.path).name}"
    }

    @Synchronized
    fun addFile(fileItem: FileItem) {
        Logger.main().v(TAG, "Adding file $fileItem")

        // A directory is rejected before any Realm access or path creation.
        if (fileItem.isDirectory) {
            throw IllegalArgumentException("Can't add directory to offline storage: $fileItem")
        }
        // Each add gets a new UUID folder, so a re-added file never shares a local path with the
        // record it replaces.
        val localCachePath = makeLocalPathForOffline(fileItem)
        var discarded = false

        FileManager.manager.realmInstance.use { realm ->
            realm.executeTransaction {
                val model = realm.where(FileOfflineModel::class.java).run {
                    equalTo("remotePath", fileItem.path)
                }.findFirst()
                // Re-adding a stored file replaces its record: the old one loses its watchers and
                // is marked DELETE_REQUIRED, and a new PENDING record is created in the same
                // transaction. Both records exist until the updater removes the old one.
                if (model != null) {
                    Logger.main().d(TAG, "Existing offline model found - discarding")
                    destroyOfflineModelAndWatchers(model)
                    discarded = true
                }
                createOfflineModelAndSetupWatchers(fileItem, localCachePath, it)
            }
        }
        // The updater is started only when a record was marked for deletion, and only after the
        // transaction has committed.
        if (discarded) {
            workerManager.startUpdater()
        }
        // The model is added in PENDING state, so run the inspector
        workerManager.startOneInspector()
    }

    /**
     * The query does not filter by status, so a record already marked DELETE_REQUIRED still counts
     * as present.
     */
    internal fun hasOfflineModel(remotePath: String) = FileManager.manager.realmInstance.use { realm ->
        realm.where(FileOfflineModel::class.java).run {
            equalTo("remotePath", remotePath)
        }.findFirst()
    } != null

    internal fun makeLocalPathForCache(filePath: String): String =
        UUID.randomUUID().toString().run {
            "${FileManager.cache.getCacheDirPath(true)}$this${File.separator}${File(filePath).name}"
        }

    /**
     * Takes the new path and version from the item and delegates to the three-argument overload.
     */
    @Synchronized
    internal fun reassignOfflineItem(oldRemotePath: String, newFileItem: FileItem): Boolean =
        reassignOfflineItem(oldRemotePath, newFileItem.path, newFileItem.version)

    @Synchronized
    fun removeFile(fileItem: FileItem) {
        Logger.main().v(TAG, "Removing file item $fileItem")
        if (!removeFile(fileItem.path)) {
            Logger.main().w(TAG, "Offline model not found for item $fileItem")
        }
    }

    @Synchronized
    internal fun removeFile(remotePath: String): Boolean {
        var modelFound = false
        Logger.main().v(TAG, "Removing file $remotePath")

        // The download is cancelled before the lookup and whether or not a record exists.
        FileManager.downloader.cancelFile(remotePath)

        return FileManager.manager.realmInstance.use { realm ->
            realm.executeTransaction {
                val model = realm.where(FileOfflineModel::class.java).run {
                    equalTo("remotePath", remotePath)
                }.findFirst()
                if (model != null) {
                    destroyOfflineModelAndWatchers(model)
                    modelFound = true
                } else {
                    Logger.main().d(TAG, "Offline model not found for item $remotePath")
                }
            }
            // Runs after executeTransaction returns, so the updater sees the committed
            // DELETE_REQUIRED status.
            if (modelFound) {
                workerManager.startUpdater()
            }
            modelFound
        }
    }

    /**
     * Sync
     */

    @Synchronized
    internal fun start() {
        // Watchers are created from all records, including those marked DELETE_REQUIRED. Records
        // in statuses not listed below, such as PENDING or DELETE_REQUIRED, keep their status.
        localFileWatcher.createFileObservers()
        remoteFileWatcher.createFileObservers()
        // Reset the listed statuses to PENDING
        FileManager.manager.realmInstance.use { realm ->
            realm.executeTransaction {
                realm.where(FileOfflineModel::class.java).apply {
                    `in`(
                        "status",
                        arrayOf(
                            FileOfflineModel.Status.AVAILABLE.name,
                            FileOfflineModel.Status.UPLOAD_REQUIRED.name,
                            FileOfflineModel.Status.DOWNLOAD_REQUIRED.name,
                            FileOfflineModel.Status.CONFLICT_DETECTED.name,
                            FileOfflineModel.Status.SYNC_ERROR.name,
                            FileOfflineModel.Status.FATAL_SYNC_ERROR.name
                        )
                    )
                }.findAll().forEach {
                    it.status = FileOfflineModel.Status.PENDING.name
                }
            }
        }
        // Workers start only after the reset transaction commits.
        workerManager.start()
    }

    @Synchronized
    internal fun stop() = run {
        localFileWatcher.destroyFileObservers()
        remoteFileWatcher.destroyFileObservers()
        workerManager.stop()
    }

    /**
     * Only PENDING, AVAILABLE, SYNC_ERROR and FATAL_SYNC_ERROR records are set to PENDING. A
     * record in any other status is left unchanged and still logs "not found", and the inspector
     * starts in every case.
     */
    internal fun syncFile(remotePath: String) {
        Logger.main().v(TAG, "Enqueue syncing one file $remotePath")
        FileManager.manager.realmInstance.use { realm ->
            realm.executeTransaction {
                realm.where(FileOfflineModel::class.java).apply {
                    equalTo("remotePath", remotePath)
                }.findFirst()?.run {
                    if (status in listOf(
                            FileOfflineModel.Status.PENDING.name,
                            FileOfflineModel.Status.AVAILABLE.name,
                            FileOfflineModel.Status.SYNC_ERROR.name,
                            FileOfflineModel.Status.FATAL_SYNC_ERROR.name
                        )
                    ) {
                        status = FileOfflineModel.Status.PENDING.name
                        Logger.main().v(TAG, "Offline model status changed $this")
                        return@executeTransaction
                    }
                }
                Logger.main().v(TAG, "Offline model not found: $remotePath")
            }
        }
        workerManager.startOneInspector()
    }

    fun syncStorage() {
        Logger.main().v(TAG, "Starting sync storage")
        // This is simply start, so it rebuilds all watchers and resets the listed statuses as
        // well.
        start()
    }

    /**
     * Service procedures
     */
    @Synchronized
    internal fun reassignOfflineItem(
        oldRemotePath: String,
        newRemotePath: String,
        version: Long
    ): Boolean {
        var reassigned = false
        FileManager.manager.realmInstance.use { realm ->
            realm.executeTransaction { realm ->
                realm.where(FileOfflineModel::class.java).run {
                    equalTo("remotePath", oldRemotePath)
                }.findFirst()?.run {
                    // The remote observer is always removed under the old path and added under the
                    // new one, even when the two paths are equal.
                    remoteFileWatcher.removeObserver(remotePath)
                    remotePath = newRemotePath
                    remoteDir = newRemotePath.safeParentPath()
                    this.version = version
                    val oldLocalPath = localPath
                    // The new local path keeps the old parent folder, with its UUID, and takes the
                    // file name from the new remote path. The file is renamed and its observer
                    // moved only when this path differs from the old one.
                    val newLocalPath = oldLocalPath.safeParentPath().safePathEnd() + File(newRemotePath).name
                    localPath = newLocalPath
                    Logger.main().v(TAG, "Offline item reassigned: $this")
                    if (oldLocalPath != newLocalPath) {
                        localFileWatcher.removeObserver(oldLocalPath)
                        File(oldLocalPath).renameTo(File(newLocalPath))
                        Logger.main().v(TAG, "Offline local file renamed from $oldLocalPath to $newLocalPath")
                        localFileWatcher.addObserver(newLocalPath)
                    }
                    remoteFileWatcher.addObserver(remotePath)
                    reassigned = true
                }
            }
        }
        // false means no record had oldRemotePath and nothing was changed.
        return reassigned
    }

}
