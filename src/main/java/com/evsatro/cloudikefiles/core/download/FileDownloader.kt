/*
 * Keeps a download queue as Realm rows of FileDownloadModel keyed by sourcePath, and runs
 * InternalDownloader tasks on a one-thread executor that work through it. The enqueue methods add
 * or replace rows and then call startDownloader, which submits a new InternalDownloader only while
 * fewer than two uncancelled ones are running or waiting. start() must run first: until it creates
 * the executor, startDownloader returns without doing anything. stop() drops the network
 * subscription, shuts the executor down and returns a Completable that finishes once the executor
 * has stopped; start() throws while that stop is still pending. Progress is published through one
 * BehaviorSubject that is handed to every downloader.
 */
package com.evsatro.cloudikefiles.core.download

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import android.annotation.SuppressLint
import android.net.Uri
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.download.event.DownloaderEvent
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.cloudikefiles.util.WaitExecutorOnSubs
import com.evsatro.cloudikefiles.util.mutuallyExclusiveNull
import com.evsatro.cloudikefiles.util.safeParentPath
import com.evsatro.cloudikelog.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.CompletableSubject
import io.realm.kotlin.where
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class FileDownloader {
    companion object {
        const val TAG = "FsDnLdr"
    }

    /**
     * Set by DownloadExecutor.beforeExecute and cleared in afterExecute, so it holds the
     * downloader that is running now, or null when the thread is idle.
     */
    private val activeDownloader = AtomicReference<InternalDownloader?>(null)
    private var downloadExecutor: DownloadExecutor? = null
    private var networkConditionDisposable: Disposable? = null
    /**
     * Non-null and not yet complete while a stop is in progress; start() refuses to run in that
     * state.
     */
    private var stopSubj: CompletableSubject? = null

    /**
     * Seeded with an idle "done" event (zero files left), so a new subscriber gets a finished
     * state at once, before any download has run.
     */
    private val downloadStatusInternal: BehaviorSubject<DownloaderEvent> = BehaviorSubject.createDefault(
            DownloaderEvent(
                    sourcePath = "",
                    progress = 1f,
                    isDone = true,
                    isCancelled = false,
                    error = null,
                    filesLeft = 0
            )
    )

    /**
     * Delivers the events on the Android main thread, whichever thread the downloaders publish
     * from.
     */
    var downloadStatus: Observable<DownloaderEvent> = downloadStatusInternal.observeOn(AndroidSchedulers.mainThread())
        private set

    /**
     * Reads the download's source path from the item's operation; if the item has no operation,
     * only a warning is logged.
     */
    fun cancelFile(fileItem: FileItem) {
        (fileItem.operation as OperationDownload?)?.let {
            cancelFile(it.path)
        } ?: run {
            Logger.main().w(TAG, "Can't cancel downloading of file $fileItem : download operation does not exist")
        }
    }

    /**
     * Only sets the persisted isCancelled flag on the matching row, inside a transaction; if no
     * row matches, nothing changes. The executor and its thread are not touched here.
     */
    internal fun cancelFile(remoteFilePath: String) {
        val realm = FileManager.manager.realmInstance
        realm.use {
            it.executeTransaction { realm ->
                val fileFdm = realm
                        .where<FileDownloadModel>()
                        .equalTo("sourcePath", remoteFilePath)
                        .findFirst()
                fileFdm?.apply { isCancelled = true }
            }
        }
    }

    /**
     * Builds the target from the last path segment, e.g. "/docs/a.txt" with "/sdcard/Download//"
     * gives "/sdcard/Download/a.txt". A path such as "/" has an empty name and is rejected.
     */
    fun enqueueFile(fileItem: FileItem, destDirPath: String, needScan: Boolean = false) {
        val localFileName = File(fileItem.path).name
        if (localFileName.trim { it == '/' }.isEmpty()) {
            throw IllegalArgumentException("Remote file item '$fileItem' not acceptable")
        }

        val givenDestDir = destDirPath.trimEnd { it == '/' }

        val destFilePath = "$givenDestDir/$localFileName"
        enqueueFile(fileItem.path, destFilePath, null, needScan)
    }

    /**
     * The check throws IllegalStateException when mutuallyExclusiveNull returns false; each public
     * overload passes exactly one of destFilePath and destDirUri as null.
     */
    internal fun enqueueFile(remoteFilePath: String, destFilePath: String?, destDirUri: Uri?, needScan: Boolean) {
        check(mutuallyExclusiveNull(destFilePath, destDirUri))
        // Set inside the transaction and read after it, so startDownloader runs only once the row
        // is committed and the Realm instance is closed.
        var isQueueUpdated = false
        val realm = FileManager.manager.realmInstance
        realm.use {
            it.executeTransaction { realm ->
                val fileFdm: FileDownloadModel? = realm
                        .where<FileDownloadModel>()
                        .equalTo("sourcePath", remoteFilePath)
                        .findFirst()

                val newFdm = FileDownloadModel()
                newFdm.sourcePath = remoteFilePath
                newFdm.destPath = destFilePath
                newFdm.destDirUri = destDirUri?.toString()
                newFdm.remoteDir = remoteFilePath.safeParentPath()
                newFdm.status = FileDownloadModel.Status.PENDING.name
                newFdm.queuedAt = System.currentTimeMillis()
                newFdm.isNeedScan = needScan

                // A finished (DONE or FINALIZED) or cancelled row is replaced by a fresh PENDING
                // one. Any other existing row is left as it is and no downloader is started. With
                // no row, a new one is inserted.
                when {
                    fileFdm != null && (fileFdm.status in arrayOf(FileDownloadModel.Status.DONE.name, FileDownloadModel.Status.FINALIZED.name) || fileFdm.isCancelled) -> {
                        fileFdm.deleteFromRealm()
                        isQueueUpdated = true
                        val newFdmInRealm = realm.copyToRealm(newFdm)
                        Logger.main().v(TAG, "Enqueued file (replaced): $newFdmInRealm")
                    }
                    fileFdm != null -> Logger.main().w(TAG, "Downloading already enqueued: $fileFdm")
                    else -> {
                        isQueueUpdated = true
                        val newFdmInRealm = realm.copyToRealm(newFdm)
                        Logger.main().v(TAG, "Enqueued file: $newFdmInRealm")
                    }
                }
            }
        }

        if (isQueueUpdated) {
            startDownloader()
        }
    }

    /**
     * Moves only a DONE row for this exact source path to FINALIZED; rows in other states are left
     * unchanged.
     */
    internal fun finalizeDoneDownloading(filePath: String) {
        val realm = FileManager.manager.realmInstance
        realm.use {
            it.executeTransaction { realm ->
                val fileFdm = realm
                        .where<FileDownloadModel>()
                        .equalTo("sourcePath", filePath)
                        .equalTo("status", FileDownloadModel.Status.DONE.name)
                        .findFirst()
                fileFdm?.apply {
                    status = FileDownloadModel.Status.FINALIZED.name
                    Logger.main().d(TAG, "File status changed: $this")
                }
            }
        }
    }

    /**
     * Matches on remoteDir, which enqueueFile fills with safeParentPath of the source path, so
     * only DONE rows whose stored parent equals dirPath are finalized.
     */
    internal fun finalizeDoneDownloadings(dirPath: String) {
        val realm = FileManager.manager.realmInstance
        realm.use {
            it.executeTransaction { realm ->
                val fileFdmResult = realm
                        .where<FileDownloadModel>()
                        .equalTo("remoteDir", dirPath)
                        .equalTo("status", FileDownloadModel.Status.DONE.name)
                        .findAll()
                for (fileFdm in fileFdmResult) {
                    fileFdm.apply {
                        status = FileDownloadModel.Status.FINALIZED.name
                        Logger.main().d(TAG, "File status changed: $this")
                    }
                }
            }
        }
    }

    /**
     * Validates the file name the same way as the path overload, but stores no destination path,
     * only the directory URI.
     */
    fun enqueueFile(fileItem: FileItem, destDirUri: Uri, needScan: Boolean = false) {
        val localFileName = File(fileItem.path).name
        if (localFileName.trim { it == '/' }.isEmpty()) {
            throw IllegalArgumentException("Remote file item '$fileItem' not acceptable")
        }
        enqueueFile(fileItem.path, null, destDirUri, needScan)
    }

//-------- Get Queue, items and so on API ----------//

    fun getCachedQueueObservable(
            fileItemList: List<FileItem>,
            sort: FileTreeBrowser.Sort = FileTreeBrowser.Sort.NO_SORTING
    ): Single<List<FileItem>> = Single.create(DownloadContentFromCacheOnSub(fileItemList))
            .map { it.sortedWith(sort.comparator) }

    fun getItemObservable(fileItem: FileItem): Observable<FileItem> = Observable.create(DownloadItemContentOnSubs(fileItem.path))

    /**
     * The comparator is applied to every list the queue observable emits, not just the first.
     */
    fun getQueueObservable(sort: FileTreeBrowser.Sort = FileTreeBrowser.Sort.NO_SORTING): Observable<List<FileItem>> = Observable.create(DownloadQueueContentOnSubs())
            .map { it.sortedWith(sort.comparator) }

//-------- END ----------//

//-------- Inner functionality ----------//


    @Synchronized
    internal fun start() {
        Logger.main().v(TAG, "Downloader starting")

        // error() throws IllegalStateException if stop() was called and its executor has not
        // finished yet.
        stopSubj?.takeUnless { it.hasComplete() }?.let {
            error("File downloader did not stopped yet")
        }
        // stop() leaves a shut-down executor behind, so a restart needs a new one; threads cannot
        // be resubmitted to it.
        if (downloadExecutor == null || downloadExecutor!!.isShutdown || downloadExecutor!!.isTerminating) {
            downloadExecutor = DownloadExecutor()
        }
        // Each network-condition emission calls startDownloader, so queued work resumes when
        // conditions change.
        if (networkConditionDisposable == null || networkConditionDisposable!!.isDisposed) {
            networkConditionDisposable = FileManager.manager.networkCondition
                    .subscribe { startDownloader() }
        }
    }

    @SuppressLint("CheckResult")
    @Synchronized
    internal fun stop(): Completable {
        Logger.main().i(TAG, "Downloader stopping")

        // While a stop is already in progress, a repeated call returns the same pending subject
        // and does not start a second shutdown.
        if (stopSubj == null || stopSubj!!.hasComplete()) {
            // Unsubscribe from network's connection/disconnection events
            networkConditionDisposable?.dispose()

            stopSubj = CompletableSubject.create()

            // The wait is subscribed before shutdownNow, so termination is observed. shutdownNow
            // interrupts the running downloader and drops the queued ones.
            downloadExecutor?.takeUnless { it.isShutdown }?.also {
                Completable
                        .create(WaitExecutorOnSubs(it))
                        .subscribe {
                            Logger.main().v(TAG, "Downloader executor stopped")
                            stopSubj?.onComplete()
                        }

                it.shutdownNow()
            } ?: run {
                Logger.main().v(TAG, "Downloader executor already stopped")
                stopSubj?.onComplete()
            }
        }
        return stopSubj!!
    }

    @Synchronized
    private fun startDownloader() {
        // Counts 1 only for a running downloader that has not been cancelled.
        val activeCount = activeDownloader.get()?.takeUnless { it.isCancelled() }?.let {
            Logger.main().v(TAG, "Active downloader found")
            1
        } ?: 0
        // Before start() or after stop() there is no usable executor, and nothing runs.
        val tpe = downloadExecutor?.takeUnless { it.isShutdown } ?: return

        // Running downloader plus queued ones that are not cancelled
        val downloaderCount = activeCount +
                (tpe.queue.map { it as InternalDownloader }.takeIf { it.isNotEmpty() }?.count { !it.isCancelled() } ?: 0)

        Logger.main().v(TAG, "Number of downloaders: $downloaderCount")
        // With one running and one queued, the count is 2 and nothing is added; with only one
        // running, one more is queued. Repeated calls therefore keep at most one fresh downloader
        // waiting.
        if (downloaderCount < 2) {
            tpe.execute(InternalDownloader(downloadStatusInternal))
        }
    }

    /**
     * One core and one max thread with an unbounded queue, so downloaders run strictly one after
     * another in submission order.
     */
    inner class DownloadExecutor : ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) {
        override fun beforeExecute(t: Thread, r: Runnable) {
            super.beforeExecute(t, r)
            // startDownloader is the only place that submits work, and it always submits
            // InternalDownloader, so this cast holds.
            val runnable = r as InternalDownloader
            runnable.setThread(t)
            activeDownloader.set(runnable)
        }

        override fun afterExecute(r: Runnable, t: Throwable?) {
            super.afterExecute(r, t)
            // Cleared even when the run threw, so startDownloader stops counting a finished
            // downloader as active.
            activeDownloader.set(null)
        }
    }
}
