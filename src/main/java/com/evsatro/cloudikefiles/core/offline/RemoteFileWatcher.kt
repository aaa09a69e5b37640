/*
 * Tracks which remote paths are being watched, and asks the offline manager to sync a file when a
 * change arrives for a watched path. All access to the map goes through its own lock.
 * createFileObservers fills the map from every offline row, and destroyFileObservers empties it.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikelog.Logger

internal class RemoteFileWatcher {
    /**
     * Maps each remote path to its watch flag. Entries stay in the map after being unwatched.
     */
    private val watchMap = HashMap<String, WatchStatus>()

    data class WatchStatus(var isWatching: Boolean = false)

    fun addObserver(remotePath: String) {
        synchronized(watchMap) {
            val status = watchMap.getOrPut(remotePath) { WatchStatus() }
            status.isWatching = true
            Logger.main().v(TAG, "Remote observer added for $remotePath")
        }
    }

    fun createFileObservers() {
        Logger.main().i(TAG, "Creating remote observers for the first time")
        // The paths are read and the Realm instance is closed before the lock is taken, so no
        // database work happens while the lock is held.
        val pathList = FileManager.manager.realmInstance.use { realm ->
            realm.where(FileOfflineModel::class.java).findAll().map { it.remotePath }
        }
        synchronized(watchMap) {
            watchMap.clear()
            // addObserver takes the same lock again. This works because JVM monitors are
            // reentrant.
            pathList.forEach { addObserver(it) }
            Logger.main().i(TAG, "All remote observers added")
        }
    }

    fun destroyFileObservers() {
        Logger.main().i(TAG, "Destroying remote observers")
        synchronized(watchMap) {
            watchMap.clear()
        }
    }

    fun onRemoteFileChanged(remotePath: String) {
        Logger.main().v(TAG, "onRemoteFileChanged received for $remotePath")
        val isWatching = synchronized(watchMap) {
            val status = watchMap[remotePath]
            status != null && status.isWatching
        }
        // syncFile runs outside the lock. Unknown or unwatched paths are ignored.
        if (isWatching) FileManager.offline.syncFile(remotePath)
    }

    fun removeObserver(remotePath: String) {
        synchronized(watchMap) {
            val status = watchMap[remotePath]
            // The entry is kept with its flag set to false. A path that was never added is a
            // no-op.
            status?.isWatching = false
            Logger.main().v(TAG, "Remote observer removed for $remotePath")
        }
    }

    companion object {
        private const val TAG = "RemoteWatch"
    }
}
