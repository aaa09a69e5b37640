/*
 * Keeps one Android FileObserver per local file path, watching for CLOSE_WRITE events, in a map
 * that every method locks by synchronizing on the map itself. Paths arrive either in bulk from all
 * FileOfflineModel records in Realm or one at a time through addObserver. Whenever an observer is
 * replaced or removed, it is stopped as it leaves the map. toggleObserver only flips a flag that
 * changes which log line an event writes; the observer keeps watching either way.
 */
package com.evsatro.cloudikefiles.core.offline

import android.os.FileObserver
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikelog.Logger

class LocalFileWatcher {
    class LocalFileObserver(
        localPath: String
    ) : FileObserver(localPath, CLOSE_WRITE) {
        @Volatile
        var isActive = true

        override fun onEvent(event: Int, path: String?) {
            when (isActive) {
                true -> Logger.main().v(TAG, "File modification detected: '$path'")
                false -> Logger.main().v(TAG, "File modification detected but observer is inactive: '$path'")
            }
        }
    }

    companion object {
        const val TAG = "LocalWatch"
    }

    private val fileObservers = hashMapOf<String, LocalFileObserver>()

    /**
     * Returns true only when an observer existed for the path and was stopped and removed; an
     * unknown path gives false. The lookup and the removal happen under one lock.
     */
    private fun removeObserverIfExist(localPath: String) = synchronized(fileObservers) {
        with(fileObservers[localPath]) {
            this?.run {
                Logger.main().v(TAG, "Stopping observer for localPath: '$localPath'")
                stopWatching()
                fileObservers.remove(localPath)
                true
            } ?: false
        }
    }

    fun addObserver(localPath: String) {
        Logger.main().v(TAG, "Adding observer. localPath: '$localPath'")
        if (removeObserverIfExist(localPath)) {
            Logger.main().w(TAG, "Existing observer was found and removed")
        }
        // A fresh observer is always created, even when one was just removed. It starts watching
        // only after it has been stored in the map.
        val observer = LocalFileObserver(localPath)
        synchronized(fileObservers) { fileObservers[localPath] = observer }
        observer.startWatching()
    }

    fun createFileObservers() {
        Logger.main().i(TAG, "Creating local observers for the first time")
        // use closes the Realm once the paths are copied into a plain list, so the loop below
        // never touches Realm objects.
        val localPaths = FileManager.manager.realmInstance.use { realm ->
            realm.where(FileOfflineModel::class.java).findAll().map { it.localPath }
        }
        synchronized(fileObservers) {
            localPaths.forEach { localPath ->
                val observer = LocalFileObserver(localPath)
                // put returns the observer it replaced for the same path, if there was one. That
                // observer is stopped, so calling this twice does not leave the first observer
                // running.
                fileObservers.put(localPath, observer)?.stopWatching()
                observer.startWatching()
            }
        }
    }

    fun destroyFileObservers() {
        Logger.main().i(TAG, "Destroying local observers")
        synchronized(fileObservers) {
            fileObservers.forEach { (_, observer) ->
                observer.stopWatching()
            }
            // Each observer is stopped before the map is cleared, so none keeps watching after it
            // has been dropped.
            fileObservers.clear()
        }
    }

    fun removeObserver(localPath: String) {
        Logger.main().v(TAG, "Removing observer. localPath: '$localPath'")
        if (!removeObserverIfExist(localPath)) {
            Logger.main().w(TAG, "Observer for localPath '$localPath' not found")
        }
    }

    /**
     * Unlike removeObserver, this neither stops nor restarts watching, and it only affects a path
     * that already has an observer.
     */
    fun toggleObserver(localPath: String, active: Boolean) {
        synchronized(fileObservers) {
            with(fileObservers[localPath]) {
                if (this != null) {
                    isActive = active
                } else {
                    Logger.main().e(TAG, "Observer not found for $localPath")
                }
            }
        }
    }
}
