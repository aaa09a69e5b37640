/*
 * Resolves a list of remote files to local cache copies and emits the list once every file has
 * been taken from cache or downloaded. subscribe looks up each item's FileCacheModel in Realm and
 * sorts it: a current cached copy is used at once, an older copy is used when the network is down,
 * and anything else becomes a DownloadEntry. After that loop, the total size of the entries is
 * checked against free space in the cache directory, then each entry is enqueued with
 * FileManager.downloader and its progress observable is subscribed. The shared counter in
 * addToResultList decides when the Single succeeds; any download error fails it and disposes all
 * download subscriptions.
 */
package com.evsatro.cloudikefiles.core.download

import android.annotation.TargetApi
import android.os.Build
import android.os.StatFs
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.entity.FileCacheModel
import com.evsatro.cloudikefiles.core.exception.DownloadCancelled
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.evsatro.cloudikefiles.util.NetworkStateOnSubs
import com.evsatro.cloudikelog.Logger
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import io.reactivex.SingleOnSubscribe
import io.reactivex.SingleEmitter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class DownloadContentFromCacheOnSub(private val fileItemList: List<FileItem>) : SingleOnSubscribe<List<FileItem>> {

    /**
     * Holds one subscription per queued download, so a single failure, or disposal of the Single,
     * cancels them all together.
     */
    val downloadItemDisposable = CompositeDisposable()

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun getFreeStorageSpaceBytes(path: String): Long {
        val stat = StatFs(path)
        val availableBlocks = stat.availableBlocksLong
        val blockSize = stat.blockSizeLong
        // Free bytes are available blocks times block size, e.g. 1,000 blocks of 4,096 bytes give
        // 4,096,000 bytes.
        return availableBlocks * blockSize
    }

    override fun subscribe(emitter: SingleEmitter<List<FileItem>>) {
        Logger.main().v(LOG_TAG, "Start subscribe")
        // Ref wrappers let the local function and the download callbacks, which run on computation
        // threads, change these counters after subscribe has returned.
        val currentItemNumber = Ref.IntRef()
        val outputSize = Ref.LongRef()

        val outputItemList: ArrayList<FileItem> = ArrayList()
        val entries: ArrayList<DownloadEntry> = ArrayList()

        // Counts each finished item and emits the whole list once every item is in
        fun addToResultList(item: FileItem, cachePath: String) = synchronized(outputItemList) {
            outputItemList.add(FileItem.fromItemAndCachePath(item, cachePath))
            // Example: with three items, one found in cache and two downloaded, the cache hit
            // counts 1 during the loop and the two completions count 2 and 3; only the call that
            // reaches 3 emits.
            if (++currentItemNumber.element == fileItemList.size) {
                Logger.main().v(LOG_TAG, "Emit FileItem list - count item(" + outputItemList.size + "). Total file upload size - " + outputSize.element + " byte")
                emitter.onSuccess(outputItemList)
            }
        }

        // An empty input succeeds at once with the empty list; the rest of the method then finds
        // no entries to download.
        if (fileItemList.isEmpty()) {
            emitter.onSuccess(outputItemList)
        }

        // Measured once, before any download is queued.
        val freeStorageSpace =
            getFreeStorageSpaceBytes(FileManager.cache.getAndCreateCacheDirPath(false))

        FileManager.manager.realmInstance.use { realm ->
            for (item in this.fileItemList) {
                val realmResult = Ref.ObjectRef<FileCacheModel>()
                // Cache records are keyed by the remote path; findFirst gives null when the file
                // was never cached.
                realmResult.element = realm.where(FileCacheModel::class.java).equalTo("path", item.path).findFirst()

                // A hit needs a record, the file on disk in the recorded directory, and a version
                // equal to the item's; a missing file or a changed version falls through.
                if (
                    realmResult.element != null &&
                    File(realmResult.element!!.cachePath + File.separator + item.name).exists() &&
                    item.version == realmResult.element!!.version
                ) {
                    Logger.main().v(LOG_TAG, "FileItem '" + item.name + "' - is actual and added in result unchanged")
                    addToResultList(item, realmResult.element!!.cachePath)

                } else if (!NetworkStateOnSubs.getNetworkState(FileManager.context).connected) {
                    Logger.main().v(LOG_TAG, "Bad network connected")

                    // Offline, any cached copy is accepted even if its version is stale; with
                    // none, the whole Single fails with UnknownHostException.
                    if (realmResult.element != null && File(realmResult.element!!.cachePath + File.separator + item.name).exists()) {
                        Logger.main().v(LOG_TAG, "FileItem '" + item.name + "' - an old version of the file was added to the result")
                        addToResultList(item, realmResult.element!!.cachePath)

                    } else {
                        Logger.main().v(LOG_TAG, " FileItem '" + item.name + "' - error occurred during offline cache work. Realm result == null or file is not exist. Emitter.onError.")
                        emitter.onError(UnknownHostException())
                    }

                } else {
                    // The cache directory is derived from the remote path, and the unmanaged model
                    // carries the version that will be stored after the download.
                    val cachePath = FileManager.cache.createCacheDirForRemotePath(item.path)
                    val newCacheEntry = FileManager.cache.createUnManagedCacheModel(item, cachePath)
                    val isNewCacheEntry = realmResult.element == null
                    if (realmResult.element == null) {
                        Logger.main().v(LOG_TAG, "FileItem '" + item.name + "' - added new cache entry")
                        realmResult.element = newCacheEntry
                    } else {
                        Logger.main().v(LOG_TAG, "FileItem '" + item.name + "' -  existing cache entry has been modified")
                        // Only cachePath is written now; the stored version stays unchanged until
                        // onComplete saves the entry.
                        realm.executeTransaction {
                            realmResult.element!!.cachePath = newCacheEntry.cachePath
                        }
                    }
                    // Only files that need downloading add to outputSize, so cache hits never
                    // count against free space.
                    outputSize.element += item.size
                    entries.add(
                        DownloadEntry().apply {
                            // A managed record is copied out of Realm so it can be changed without
                            // a transaction and read on the download callback threads after use
                            // closes this Realm instance.
                            cacheModel = if (realmResult.element!!.isManaged) {
                                realm.copyFromRealm(realmResult.element)
                            } else {
                                realmResult.element
                            }
                            // The detached copy takes the new version, which is what
                            // copyToRealmOrUpdate stores on completion.
                            cacheModel.version = newCacheEntry.version

                            fileItem = item
                            this.isNewCacheEntry = isNewCacheEntry
                        }
                    )
                }
            }
        }
        // Example: 30 MB to download with 20 MB free fails with NotEnoughSpaceException and
        // nothing is enqueued.
        if (outputSize.element <= freeStorageSpace) {
            Logger.main().v(LOG_TAG, "Starting the file caching process. Amount of elements - " + entries.size + ". Total file upload size - " + outputSize.element + " byte")
            for (entry in entries) {
                FileManager.downloader.enqueueFile(
                    fileItem = entry.fileItem,
                    destDirPath = entry.cacheModel.cachePath,
                )
                val downloadItemObservable = FileManager.downloader.getItemObservable(entry.fileItem)

                downloadItemDisposable.add(
                    downloadItemObservable
                        .observeOn(Schedulers.computation())
                        .subscribeBy(
                            onError = {
                                if (it is DownloadCancelled) {
                                    // Any error, cancellation included, fails the whole Single and
                                    // disposes the other downloads' subscriptions.
                                    Logger.main().v(LOG_TAG, "FileItem '" + entry.fileItem.name + "' - download cancelled for " + it.fileItem)
                                } else {
                                    Logger.main().v(LOG_TAG, "FileItem '" + entry.fileItem.name + "' - error occurred during download. Error message - " + it.message)
                                }
                                emitter.onError(it)
                                downloadItemDisposable.dispose()
                            },
                            onComplete = {
                                Logger.main().v(LOG_TAG, "FileItem '" + entry.fileItem.name + "' - download completed successfully")
                                run {
                                    // This callback runs on a computation thread, so it opens its
                                    // own Realm instance instead of reusing the one closed after
                                    // the lookup loop.
                                    FileManager.manager.realmInstance.use { realm ->
                                        realm.executeTransaction { transactionRealm ->
                                            Logger.main().v(LOG_TAG, "FileItem '" + entry.fileItem.name + "' - copy to realm or update")
                                            // copyToRealmOrUpdate inserts a new record or
                                            // overwrites the one with the same primary key, saving
                                            // the new cachePath and version.
                                            transactionRealm.copyToRealmOrUpdate(entry.cacheModel)
                                        }
                                    }
                                }
                                addToResultList(entry.fileItem, entry.cacheModel.cachePath)
                            },
                            onNext = {
                                Logger.main().v(LOG_TAG, "FileItem '" + entry.fileItem.name + "' - downloading progress " + (it.operation as OperationDownload?)?.progress.toString())
                            },
                        )
                )
            }

        } else {
            emitter.onError(NotEnoughSpaceException("There is not enough storage space available to download files", outputSize.element, freeStorageSpace))
        }

        // Registered after all downloads are subscribed; disposing the Single disposes every one
        // of them.
        emitter.setCancellable { downloadItemDisposable.dispose() }
    }

    companion object {

        private const val LOG_TAG = "CacheDownloadQueContent"
    }

    /**
     * Carries one pending download from the lookup loop to the enqueue loop: the item, a detached
     * cache model to save on completion, and whether no record existed before.
     */
    class DownloadEntry {
        lateinit var fileItem: FileItem
        lateinit var cacheModel: FileCacheModel
        var isNewCacheEntry = true
    }
}
