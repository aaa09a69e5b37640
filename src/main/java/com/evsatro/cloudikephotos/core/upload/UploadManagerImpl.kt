/*
 * Implements UploadManager by passing start and stop to one of two lazily built
 * UploaderLauncherImpl instances, one regular and one forced, each with its own worker counter and
 * a limit of five workers. Configuration and status sit behind synchronized setters that publish a
 * value to a BehaviorSubject only when it differs from the current one. Stuck-upload recovery runs
 * on a coroutine and asks WorkManager which uploading rows have lost their worker. forceUpload
 * filters the photos, checks media store permissions, and then subscribes a
 * ForceUploadMonitorOperation only after an UploadSubscription completable has finished.
 */
package com.evsatro.cloudikephotos.core.upload

import androidx.work.WorkInfo
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalScanOnSubs
import com.evsatro.cloudikephotos.core.upload.data.UploadConfiguration
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.evsatro.cloudikephotos.core.upload.launcher.UploaderLauncher
import com.evsatro.cloudikephotos.core.upload.launcher.UploaderLauncherImpl
import com.evsatro.cloudikephotos.core.upload.launcher.UploaderLauncherImpl.Companion.UPLOAD_WORK_TAG
import com.evsatro.cloudikephotos.core.upload.operations.ForceUploadMonitorOperation
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepository
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLoggerImpl
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UploadManagerImpl(
    private val eventManager: EventManager,
    private val databaseRepository: UploadDatabaseRepository,
    private val uploaderWorkerCounter: AtomicInteger,
    private val forcedUploaderWorkerCounter: AtomicInteger,
    private val logger: TargetLogger,
) : UploadManager {

    /**
     * Built on first use. It shares uploaderWorkerCounter with whoever supplied it and is capped
     * at MAX_UPLOADER_COUNT workers.
     */
    private val uploaderLauncher: UploaderLauncher by lazy {
        UploaderLauncherImpl(
            isForced = false,
            maxWorkerNumber = MAX_UPLOADER_COUNT,
            eventManager = eventManager,
            uploaderWorkerCounter = uploaderWorkerCounter,
            databaseRepository = databaseRepository,
            logger = logger,
        )
    }

    /**
     * Has its own counter, so forced workers are counted apart from regular ones.
     */
    private val forcedUploaderLauncher: UploaderLauncher by lazy {
        UploaderLauncherImpl(
            isForced = true,
            maxWorkerNumber = MAX_FORCED_UPLOADER_COUNT,
            eventManager = eventManager,
            uploaderWorkerCounter = forcedUploaderWorkerCounter,
            databaseRepository = databaseRepository,
            logger = logger,
        )
    }

    /**
     * Seeded with the default, so a new subscriber gets a configuration at once, even before any
     * assignment.
     */
    private val configurationSubject = BehaviorSubject.createDefault(UploadConfiguration.default_())
    override val configurationObservable: Observable<UploadConfiguration> = configurationSubject
    @Volatile
    override var configuration: UploadConfiguration = UploadConfiguration.default_()
        @Synchronized set(value) {
            if (field != value) {
                field = value
                logger.logV("[Configuration] Configuration changed: $value")
                configurationSubject.onNext(field)
            }
        }

    /**
     * Unlike configurationSubject it starts empty, so statusObservable emits nothing until status
     * is first set to a value different from UploadStatus.default().
     */
    private val statusSubject = BehaviorSubject.create<UploadStatus>()
    override val statusObservable: Observable<UploadStatus> = statusSubject
    @Volatile
    override var status: UploadStatus = UploadStatus.default()
        @Synchronized set(value) {
            if (field != value) {
                field = value
                logger.logV("[Status] Status changed: $value")
                statusSubject.onNext(field)
            }
        }

    /*  ----------->
            Public
        -----------  */

    @Synchronized
    override fun startUploader(forced: Boolean) {
        selectLauncher(forced).start()
    }

    @Synchronized
    override fun stopUploader(forced: Boolean) {
        // The stuck check follows the stop so that rows left uploading by the stopped workers can
        // be moved to INTERRUPTED. The check is asynchronous, so this method returns before it
        // completes.
        selectLauncher(forced).stop()
        checkStuckUploads()
    }

    @Synchronized
    override fun cancelForceUploadItems(photoItems: List<PhotoItem>) {
        val photoIds = photoItems.map { it.id }
        // Only the ids reach the repository, which clears the forced mark for those photos.
        databaseRepository.markUploadsAsNonForcedByPhotoIds(photoIds)
        logger.logV("Force upload filtered items have been cancelled for ${photoIds.size} items")
    }

    private fun selectLauncher(forced: Boolean) =
        if (forced) forcedUploaderLauncher else uploaderLauncher

    /**
     * Not synchronized, and returns at once. A new CoroutineScope on Dispatchers.IO is used
     * because the WorkManager queries below block on Future.get().
     */
    override fun checkStuckUploads() {
        CoroutineScope(Dispatchers.IO).launch {
            logger.logI("Start stuck uploads check")
            val failedUploads = databaseRepository.getAllUploadingItems()
            failedUploads.forEach {
                // A row counts as stuck if its named work is CANCELLED, or if it has an empty
                // workerId while no tagged upload work is RUNNING. For example, an empty-id row
                // while every tagged worker is ENQUEUED is marked. hasActiveWorkers is queried
                // again for each row.
                if (workIsCancelled(it.workerId) || (it.workerId.isEmpty() && !hasActiveWorkers())) {
                    logger.logI("Found stuck upload with photoId = ${it.photoId}, trying to update state to INTERRUPTED")
                    // The INTERRUPTED status is written together with a retry count and retry time
                    // of zero.
                    databaseRepository.updateStatusAndRetryCounter(
                        photoAutoId = it.photoId,
                        uploadAutoId = it.autoId,
                        status = PhotoMasterEntity.UploadStatus.INTERRUPTED,
                        retryCount = 0,
                        retryTime = 0,
                        logger = logger
                    )
                }
            }
        }
    }

    @Synchronized
    override fun resetPermanentErroneousPhotos() {
        databaseRepository.markAllErroneousItemsAsPending()
        // The event is pushed after the repository update, so listeners that react to it see the
        // items already pending.
        eventManager.pushEvent(InternalEvent.PermanentErroneousPhotoReloadedEvent)
        logger.logV("Permanent erroneous items were reset to pending status")
    }

    @Synchronized
    override fun forceUpload(
        photos: List<PhotoItem>,
        forced: Boolean
    ): Single<List<PhotoMasterEntity>> {
        // Photos already DONE are skipped. If none remain, an empty list is returned, with no
        // permission check and no event pushed.
        val photosToUpload =
            photos.filter { item -> item.uploadStatus != PhotoItem.UploadStatus.DONE }

        logger.logV(
            "Preparing to force upload items\n" +
                    "   number of items - ${photos.size}\n" +
                    "   number of items to force upload - ${photosToUpload.size}\n "
        )
        val single: Single<List<PhotoMasterEntity>> = if (photosToUpload.isEmpty()) {
            Single.just(emptyList())
        } else {
            // This check and the event below run when forceUpload is called, on the caller's
            // thread, not when the Single is subscribed.
            val isPermissionsGranted =
                LocalScanOnSubs.checkMediaStorePermissions(PhotoManager.context)
            eventManager.pushEvent(InternalEvent.MediaStorePermissionGrantedEvent(isPermissionsGranted))
            if (isPermissionsGranted) {
                val createCompletable = Completable.create(UploadSubscription(this, 0, photosToUpload))
                // delaySubscription subscribes the monitor only after createCompletable completes.
                // If the completable errors, that error is passed on and the monitor never starts.
                Single.create(
                    ForceUploadMonitorOperation(
                        isInternalOperation = forced,
                        photoItemList = photosToUpload,
                        uploadStatusObservable = statusObservable,
                        databaseRepository = databaseRepository,
                        logger = TargetLoggerImpl(TAG)
                    )
                )
                    .delaySubscription(createCompletable)
            } else {
                // The error carries LocalScanOnSubs.REQUIRED_PERMISSIONS, so the caller knows
                // which permissions to request.
                Single.error(PermissionsNotGrantedException(LocalScanOnSubs.REQUIRED_PERMISSIONS))
            }
        }
        // Only the subscription work, meaning the completable and then the monitor, moves to the
        // io scheduler.
        return single.subscribeOn(Schedulers.io())
    }

    /**
     * Blocks until WorkManager answers. Returns true if any work tagged UPLOAD_WORK_TAG is in the
     * RUNNING state.
     */
    private fun hasActiveWorkers() = PhotoManager.workManager.getWorkInfosByTag(UPLOAD_WORK_TAG).get()
        .any { it.state == WorkInfo.State.RUNNING }

    /**
     * The workerId is used as a unique work name and only the first WorkInfo is examined. If no
     * work has that name, the result is false.
     */
    private fun workIsCancelled(workerId: String): Boolean {
        val cancelledWorker =
            PhotoManager.workManager.getWorkInfosForUniqueWork(workerId).get().firstOrNull()
        return cancelledWorker?.state == WorkInfo.State.CANCELLED
    }

    companion object {
        const val TAG = "UploadManager"

        @JvmStatic
        fun subscribeForceUpload(manager: UploadManagerImpl, photosToUpload: List<PhotoItem>, emitter: CompletableEmitter) {
            val photoIds = photosToUpload.map { it.id }
            manager.databaseRepository.markUploadsAsForcedByPhotoIds(photoIds)
            emitter.onComplete()
        }

        /**
         * Both launchers share the same cap of five concurrent workers.
         */
        private const val MAX_UPLOADER_COUNT = 5
        private const val MAX_FORCED_UPLOADER_COUNT = 5
    }
}
