/*
 * Keeps downloaded remote files in a local cache on the first external files directory and tracks
 * each one with a FileCacheModel record in Realm. A cached file sits in a subfolder named by the
 * MD5 hex of its remote parent path and keeps its remote file name, so a model's cachePath plus
 * the last segment of its path locates the file. Entries are created, reassigned when a remote
 * path changes, removed one by one, dropped after fifteen days, or cleared when server metadata
 * reports the remote file as deleted. Every Realm access opens FileManager.manager.realmInstance
 * and closes it through use when the block ends.
 */
package com.evsatro.cloudikefiles.core.cache

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileCacheModel
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.cloudikefiles.util.FileUtil
import com.evsatro.cloudikefiles.util.safeParentPath
import com.evsatro.cloudikelog.Logger
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.io.File
import java.io.IOException
import java.security.MessageDigest

class Cache {

    companion object {
        private const val TAG = "CacheMgr"
        private const val CACHE_DIR = "cache"
        private const val OFFLINE_DIR = "offline"
        /**
         * Fifteen days in milliseconds: 15 * 24 * 3600 * 1000 = 1,296,000,000; the L on the first
         * factor keeps the whole product in Long arithmetic.
         */
        private const val KEEP_CACHE_FOR = 15L * 24 * 3600 * 1000
    }

    // Cached data

    private val getAllFilesCacheAsSingle: Single<List<FileCacheModel>> = Single.create { emitter ->
        FileManager.manager.realmInstance.use { realm ->
            realm.executeTransaction { transactionRealm ->
                emitter.onSuccess(transactionRealm.where(FileCacheModel::class.java).findAll().toList())
            }
        }
    }

    // Cache dirs processing

    fun getCacheDirPath(addSeparator: Boolean = true): String {
        // Only builds the path and never creates the directory, so callers that write files should
        // use getAndCreateCacheDirPath instead.
        return getLocalRootDirPath(true) + CACHE_DIR + (if (addSeparator) File.separatorChar else "")
    }

    /**
     * mkdir creates just the last level and its result is ignored; this relies on the external
     * root from getLocalRootDirPath already existing.
     */
    fun getAndCreateCacheDirPath(addSeparator: Boolean = true): String {
        val result = getLocalRootDirPath(true) + CACHE_DIR
        val cacheDir = File(result)
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
        }
        return result + if (addSeparator) File.separatorChar else ""
    }

    internal fun getOfflineDirPath(addSeparator: Boolean = true): String {
        return getLocalRootDirPath(true) + OFFLINE_DIR + (if (addSeparator) File.separatorChar else "")
    }

    /**
     * getExternalFilesDirs(null)[0] is the app's directory on primary external storage; its entry
     * is null when that storage is not mounted, which is turned into an IOException for every path
     * built here.
     */
    internal fun getLocalRootDirPath(addSeparator: Boolean = true) : String {
        val path: File = FileManager.context.getExternalFilesDirs(null)[0]
            ?: throw IOException("Failed to mount external files directory. Please make sure your device is not connected to any external device. If this is not the case try to reboot your device to eliminate this problem.")
        val filePathName = path.absolutePath
        return filePathName + if (addSeparator) File.separatorChar else ""
    }

    /**
     * Example: for remotePath "/docs/a.txt" the parent from safeParentPath is hashed to 32 hex
     * characters and the directory <cache>/<hash> is created. With forNewFile an existing "a.txt"
     * there is deleted first, so a new download or a rename target starts empty. The returned path
     * has no trailing separator.
     */
    internal fun createCacheDirForRemotePath(remotePath: String, forNewFile: Boolean = true): String {
        val parentDir = remotePath.safeParentPath()
        val parentPathDigest = encodeDirPath(parentDir)
        val result = getAndCreateCacheDirPath() + parentPathDigest
        val localDir = File(result)
        if (!localDir.exists()) {
            localDir.mkdir()
        }
        val cachedFile = File(remotePath).name
        val localFile = File(localDir, cachedFile)
        if (localFile.exists() && forNewFile) {
            localFile.delete()
        }
        return result
    }

    /**
     * deleteRecursively returns false if any entry could not be removed; that result is only
     * logged.
     */
    internal fun deleteOfflineFiles() {
        with(getOfflineDirPath(false)) {
            Logger.main().i(TAG, "Deleting offline dir: $this")
            val dir = File(this)
            val result = dir.deleteRecursively()
            Logger.main().i(TAG, "Offline dir deleted: $this; result: $result")
        }
    }

    /**
     * Files are removed before the Realm rows, and every FileCacheModel is deleted in one
     * transaction even if some files could not be deleted.
     */
    fun clearCache() {
        with(getCacheDirPath(false)) {
            Logger.main().i(TAG, "Deleting cache dir: $this")
            val dir = File(this)
            val result = dir.deleteRecursively()
            Logger.main().i(TAG, "Cache dir deleted: $this; result: $result")
        }

        FileManager.manager.realmInstance.use { realm ->
            realm.executeTransaction { transactionRealm ->
                transactionRealm.delete(FileCacheModel::class.java)
            }
        }
    }

    // Cache size methods

    fun getCacheSize(): Long {
        // Size comes from walking the cache directory on disk, not from the Realm models.
        with(FileUtil.getFolderSize(File(getCacheDirPath(false)))) {
            Logger.main().v(TAG, "Calculated cache size $this")
            return this
        }
    }

    // Synchronize

    fun synchronizeCacheFilesWithDeleted() {
        if (!FileManager.manager.isPreparedToWork) {
            Logger.main().w(TAG, "FileManager is not prepared to work")
        } else {
            // Loads all cache models, emits them one by one and asks the server for each path's
            // metadata with leading slashes trimmed, retrying through withRetry. subscribeOn(io)
            // also moves the Realm query upstream onto the io scheduler. An error from any request
            // is logged and ends the stream, and the empty subscribe handlers keep it from being
            // rethrown.
            getAllFilesCacheAsSingle
                .flatMapObservable { cacheModelList ->
                    Logger.main().i(TAG, "Found ${cacheModelList.size} cache files for sync with deleted files")
                    Observable.fromIterable(cacheModelList)
                }
                .flatMapSingle { cacheModel ->
                    FileManager.browser.evsatroService
                        .getMetadata(FileManager.manager.token, cacheModel.path.trimStart('/'), false, true, 1, 0)
                        .withRetry()
                }
                .subscribeOn(Schedulers.io())
                .doOnNext { metadata -> metadata.clearDeletedCache() }
                .doOnError { error ->
                    Logger.main().e(TAG, "Error while trying to sync cache files: $error")
                }
                .subscribe({ }, { })
        }


    }

    /**
     * Removal uses the path carried in the metadata, so only a model whose path matches it exactly
     * is removed.
     */
    private fun FileMetadata.clearDeletedCache() {
        if (isDeleted) {
            Logger.main().i(TAG, "Path $path was deleted, clear its cache")
            removeCacheModel(path)
        }
    }

    // Creating models and files

    internal fun createUnManagedCacheModel(fileItem: FileItem, cacheDirPath: String): FileCacheModel {
        // The model is unmanaged, so nothing is stored until a caller copies it into Realm.
        return FileCacheModel().apply {
            path = fileItem.path
            parentPath = fileItem.path.safeParentPath()
            version = fileItem.version
            cachePath = cacheDirPath
        }
    }

    // Removing cache

    @Synchronized
    internal fun removeCacheModel(remotePath: String): Boolean {
        // Reuses an open transaction on this Realm instance because a nested executeTransaction
        // would throw; otherwise it opens its own transaction.
        Logger.main().v(TAG, "Removing file $remotePath")
        var result = false
        FileManager.manager.realmInstance.use { realm ->
            if (realm.isInTransaction) {
                result = removeCacheAndExistingFile(realm, remotePath)
            } else {
                realm.executeTransaction { transactionRealm ->
                    result = removeCacheAndExistingFile(transactionRealm, remotePath)
                }
            }
        }
        return result
    }

    /**
     * Must run inside a transaction because deleteFromRealm needs one. The file's delete result is
     * ignored, so the model goes even if the file stays, and true is returned whenever a model
     * with this path was found.
     */
    private fun removeCacheAndExistingFile(realm: Realm, remotePath: String): Boolean {
        var result = false
        val existingFileCache = realm
            .where(FileCacheModel::class.java)
            .equalTo("path", remotePath)
            .findFirst()
        if (existingFileCache != null) {
            val existingLocalFile = File(existingFileCache.cachePath, File(existingFileCache.path).name)
            existingLocalFile.delete()
            existingFileCache.deleteFromRealm()
            Logger.main().v(TAG, "File removed '$remotePath'")
            result = true
        } else {
            Logger.main().d(TAG, "Cache model not found for item $remotePath")
        }
        return result
    }

    // Delete expired cache

    internal fun deleteOldCacheFiles() {
        // Runs on a new plain thread that opens and closes its own Realm instance, so the caller
        // returns at once.
        Thread {
            val currentTime = System.currentTimeMillis()
            Logger.main().i(TAG, "Deleting old cache files; current time: $currentTime")
            var deletedCount = 0
            FileManager.manager.realmInstance.use { realm ->
                val iter = realm.where(FileCacheModel::class.java).findAll().iterator()
                while (iter.hasNext()) {
                    iter.next().let { cachedFile ->
                        val cachedLocalFile = File(cachedFile.cachePath + File.separator + cachedFile.path.substringAfterLast(File.separator))
                        if (cachedLocalFile.exists()) {
                            val fileLastModified = cachedLocalFile.lastModified()
                            // Example: at current time T, a file modified at T minus 16 days is
                            // deleted, while one at T minus 10 days is kept. A lastModified of 0
                            // also falls into the keep branch.
                            if (fileLastModified != 0L && fileLastModified < currentTime - KEEP_CACHE_FOR) {
                                Logger.main().d(TAG, "Deleting file '${cachedLocalFile.absolutePath}'; lastModified: $fileLastModified")
                                cachedLocalFile.delete()
                                ++deletedCount

                                // Removes the hash-named folder once its last file is gone, so
                                // expired parents do not pile up empty.
                                cachedLocalFile.parentFile?.let { parentFile ->
                                    val files = parentFile.list()
                                    if (files != null && files.isEmpty()) {
                                        Logger.main().d(TAG, "Deleting parent directory ${parentFile.absolutePath}")
                                        parentFile.delete()
                                    }
                                }
                            } else {
                                // The file is still fresh, so its model is kept
                                return@let
                            }
                        }

                        // Reached only when the file was expired and deleted or did not exist at
                        // all; each such model is removed in its own transaction.
                        realm.executeTransaction {
                            cachedFile.deleteFromRealm()
                        }
                    }
                }
                Logger.main().i(TAG, "Old cache files deleted: $deletedCount")
            }
        }.start()
    }

    // Reassign methods

    internal fun reassignCacheModel(oldRemotePath: String, newFileItem: FileItem): Boolean {
        return reassignCacheModel(oldRemotePath, newFileItem.path)
    }

    internal fun reassignCacheModel(oldRemotePath: String, newRemotePath: String): Boolean {
        var result = false
        // The same path on both sides is a no-op that reports false.
        if (oldRemotePath == newRemotePath) {
            result = false
        } else {
            FileManager.manager.realmInstance.use { realm ->
                realm.executeTransaction { transactionRealm ->
                    val existingFileCache = transactionRealm
                        .where(FileCacheModel::class.java)
                        .equalTo("path", oldRemotePath)
                        .findFirst()
                    // Without a model for the old path nothing changes and false is returned.
                    if (existingFileCache != null) {
                        val existingLocalFile = File(
                            existingFileCache.cachePath,
                            File(existingFileCache.path).name
                        )

                        // Any model already registered for the new path is dropped first, so a
                        // path never ends up with two models.
                        val existingNewCache = transactionRealm
                            .where(FileCacheModel::class.java)
                            .equalTo("path", newRemotePath)
                            .findFirst()
                            ?.also { it.deleteFromRealm() }

                        FileCacheModel().apply {
                            path = newRemotePath
                            parentPath = newRemotePath.safeParentPath()
                            // forNewFile true clears any file already at the target name, so the
                            // renameTo below is not blocked by it.
                            cachePath = createCacheDirForRemotePath(newRemotePath, true)
                            version = existingFileCache.version
                        }.also {
                            val itemInTransaction: FileCacheModel = transactionRealm.copyToRealm(it)
                            Logger.main().v(TAG, "Cache item reassigned from $existingFileCache to $itemInTransaction")
                            result = true

                            val newLocalFile = File(
                                itemInTransaction.cachePath,
                                File(itemInTransaction.path).name
                            )
                            // Example: "/a/x.txt" to "/a/y.txt" shares one hash folder but the
                            // names differ, so the file is renamed. renameTo's result is only
                            // logged, and the model is reassigned either way.
                            if (existingLocalFile != newLocalFile) {
                                val localFileRename = existingLocalFile.renameTo(newLocalFile)
                                Logger.main().v(TAG, "Cached local file renamed from '$existingLocalFile' to '$newLocalFile'; Result: $localFileRename")
                            }
                        }

                        // The old model is deleted last because its version and cachePath were
                        // read above.
                        existingFileCache.deleteFromRealm()
                    }
                }
            }
        }
        return result
    }

    /**
     * Kotlin's toByteArray uses UTF-8, and "%02x" on each of the 16 digest bytes gives two
     * lowercase hex digits, so every folder name is 32 characters long.
     */
    private fun encodeDirPath(parentDirPath: String): String {
        val md = MessageDigest.getInstance("MD5")
        val thedigest = md.digest(parentDirPath.toByteArray())
        return thedigest.joinToString("") { "%02x".format(it) }
    }
}
