/*
 * Decides whether photo uploads may run by merging app events, device analyzers and upload
 * configuration into one UploadStatus. start() starts the battery, connectivity and competition
 * analyzers, creates a private handler thread and subscribes two combined streams on it. Each
 * emission rebuilds the status in collectStatus() and hands it to the upload manager. One stream
 * also starts or stops the ordinary and the forced uploader from that status. stop() undoes all of
 * this, after which start() can run again.
 */
package com.evsatro.cloudikephotos.core.upload.controller

import android.content.Context
import android.os.HandlerThread
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.upload.UploadManager
import com.evsatro.cloudikephotos.core.upload.controller.analyzers.Analyzer
import com.evsatro.cloudikephotos.core.upload.controller.analyzers.ConnectivityAnalyzer
import com.evsatro.cloudikephotos.core.upload.controller.analyzers.IntegrationCompetitionAnalyzer
import com.evsatro.cloudikephotos.core.upload.controller.analyzers.StandaloneCompetitionAnalyzer
import com.evsatro.cloudikephotos.core.upload.controller.analyzers.battery.BatteryAnalyzer
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus.Reason
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepository
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class UploadControllerImpl(
    context: Context,
    private val uploadManager: UploadManager,
    private val databaseRepository: UploadDatabaseRepository,
    private val eventManager: EventManager,
    private val logger: TargetLogger,
) : UploadController {
    /**
     * Keeps a second start() from adding duplicate subscriptions, and stop() clears it so the
     * controller can be started again.
     */
    private val isInitialized = AtomicBoolean(false)
    private val disposable = CompositeDisposable()

    /**
     * Owns the looper that every subscription runs on; it is replaced on each start() and quit in
     * stop().
     */
    private var handlerThread: HandlerThread? = null

    private val batteryAnalyzer = BatteryAnalyzer(context, uploadManager.configurationObservable, logger)
    private val connectivityAnalyzer = ConnectivityAnalyzer(context, uploadManager.configurationObservable, logger)
    /**
     * The mode is read once, when the controller is built, so a later change to
     * PhotoManager.competitionMode does not swap the analyzer.
     */
    private val competitionAnalyzer: Analyzer = if (PhotoManager.competitionMode == PhotoManager.CompetitionMode.INTEGRATION) {
        IntegrationCompetitionAnalyzer(context, logger)
    } else {
        StandaloneCompetitionAnalyzer(context, logger)
    }
    private var uploadRetryDisposable: Disposable? = null
    private val lastRetryAt = AtomicLong(0)

    @Synchronized
    override fun start() {
        // Together with @Synchronized, this makes a repeated start() only log a message, until
        // stop() resets the flag.
        if (isInitialized.get()) {
            logger.logI("Upload controller already started!", CHIPS)
            return
        }
        logger.logI("Start upload controller!", CHIPS)

        batteryAnalyzer.start()
        connectivityAnalyzer.start()
        competitionAnalyzer.start()

        // The new thread is started before any earlier one is quit, so the scheduler built below
        // always has a live looper.
        val t = HandlerThread("UploadController-background")
        t.start()
        val scheduler = AndroidSchedulers.from(t.looper)
        handlerThread?.quit()
        // combineLatest emits only after every listed source has produced at least one value, so
        // neither onEvent path runs until all sources have reported; after that, any new value
        // from any source triggers it. Both streams subscribe, unsubscribe and observe on this one
        // thread, so onEvent calls run one at a time.
        handlerThread = t

        // Any of these changes refreshes the status and restarts or stops the uploaders
        disposable.add(
            Observable.combineLatest(
                listOf(
                    eventManager.getBackendFetchEventObservable().map { Unit },
                    eventManager.getScanStatusChangeEventObservable().map { Unit },
                    eventManager.getFirstMediaChunkReadEventObservable().map { Unit },
                    eventManager.getLowCloudStorageEventObservable().map { Unit },
                    eventManager.getTokenExpiredEventObservable().map { Unit },
                    eventManager.getCertificatePiningFailedEventObservable().map { Unit },
                    eventManager.getLogoutEvenObservable().map { Unit },
                    eventManager.getUploaderWorkerAddedEventObservable().map { Unit },
                    eventManager.getPermanentErroneousPhotoReloadedEventObservable().map { Unit },
                    eventManager.getUploadCompletedEventObservable().map { Unit },
                    eventManager.getUploaderWorkerAddedEventObservable().map { Unit },
                    eventManager.getRetryTimeoutExpiredEventObservable().map { Unit },
                    batteryAnalyzer.analyzedResultSubject.map { Unit },
                    connectivityAnalyzer.analyzedResultSubject.map { Unit },
                    competitionAnalyzer.analyzedResultSubject.map { Unit },
                    uploadManager.configurationObservable.map { Unit },
                    databaseRepository.createBucketObservable().map { Unit },
                )
            ) { Unit }
                .subscribeOn(scheduler)
                .unsubscribeOn(scheduler)
                .observeOn(scheduler)
                .subscribe { onEvent(true) }
        )
        // These changes only refresh the status
        disposable.add(
            Observable.combineLatest(
                listOf(
                    eventManager.getMediaStorePermissionGrantedEventObservable().distinctUntilChanged().map { Unit },
                    databaseRepository.createPhotosTotalCountObservable().distinctUntilChanged().map { Unit },
                )
            ) { Unit }
                .subscribeOn(scheduler)
                .unsubscribeOn(scheduler)
                .observeOn(scheduler)
                .subscribe { onEvent(false) }
        )

        // This is set only after both subscriptions are added, so if setup throws, the controller
        // still counts as not started.
        isInitialized.set(true)
    }

    @Synchronized
    override fun stop() {
        logger.logW("Stop upload controller!", CHIPS)
        // clear() disposes the subscriptions but keeps the composite usable for the next start().
        // It runs before the analyzers and the thread are stopped.
        disposable.clear()
        batteryAnalyzer.stop()
        connectivityAnalyzer.stop()
        competitionAnalyzer.stop()
        // quitSafely lets messages that are already due finish before the looper ends.
        handlerThread?.quitSafely()
        handlerThread = null
        isInitialized.set(false)
    }

    /**
     * With refreshUploader false (permission or photo-count changes), only the published status is
     * updated and the uploaders are left as they are.
     */
    private fun onEvent(refreshUploader: Boolean) {
        val status = collectStatus()
        // The status is published before any uploader is started or stopped.
        uploadManager.status = status
        if (refreshUploader) {
            // The two uploaders are gated separately. With only LOW_CLOUD_STORAGE present, the
            // ordinary uploader starts and the forced one stops. With only AUTO_UPLOAD_DISABLED
            // present, the ordinary uploader stops and the forced one starts.
            if (status.reasons.intersect(ORDINARY_UPLOAD_CRITICAL_REASONS).isEmpty()) {
                uploadManager.startUploader()
            } else {
                uploadManager.stopUploader()
            }
            if (status.reasons.intersect(FORCE_UPLOAD_CRITICAL_REASONS).isEmpty()) {
                uploadManager.startUploader(true)
            } else {
                uploadManager.stopUploader(true)
            }
        }
        // On logout or token expiry, any pending retry subscription is disposed and the retry
        // timestamp goes back to zero. This happens whichever stream fired.
        if (status.reasons.intersect(setOf(Reason.LOGGING_OUT, Reason.TOKEN_EXPIRED)).isNotEmpty()) {
            uploadRetryDisposable?.dispose()
            lastRetryAt.set(0)
        }
    }

    /**
     * Analyzer results are copied as they stand, and an analyzer that has not emitted yet adds
     * nothing. The remaining reasons come from the latest event summary and the current
     * configuration.
     */
    private fun collectStatus(): UploadStatus {
        val summary = eventManager.currentEventSummary
        val uStatus = mutableListOf<Reason>()
        batteryAnalyzer.analyzedResultSubject.value?.run {
            if (isNotEmpty()) uStatus.addAll(this)
        }
        connectivityAnalyzer.analyzedResultSubject.value?.run {
            if (isNotEmpty()) uStatus.addAll(this)
        }
        competitionAnalyzer.analyzedResultSubject.value?.run {
            if (isNotEmpty()) uStatus.addAll(this)
        }
        if (!summary.backendFetchEvent.value) uStatus.add(Reason.BACKEND_NOT_READ)
        if (!summary.firstMediaChunkReadEvent.value) uStatus.add(Reason.LOCAL_GALLERY_1ST_CHUNK_NOT_READ)
        if (summary.lowCloudStorageEvent.value) uStatus.add(Reason.LOW_CLOUD_STORAGE)
        if (summary.tokenExpiredEvent.value) uStatus.add(Reason.TOKEN_EXPIRED)
        if (summary.certificatePiningFailedEvent.value) uStatus.add(Reason.CERT_PINNING_FAILED)
        if (!summary.mediaStorePermissionGranted.value) uStatus.add(Reason.STORAGE_PERMISSION_NOT_GRANTED)
        if (!uploadManager.configuration.isAutoUploadEnabled) uStatus.add(Reason.AUTO_UPLOAD_DISABLED)
        if (summary.logoutEvent.value) uStatus.add(Reason.LOGGING_OUT)
        // The status is UPLOADING only when no reason was collected, and PAUSED otherwise. The
        // processing count includes videos only when video upload is enabled.
        return UploadStatus(
            when (uStatus.isEmpty()) {
                true -> UploadStatus.Status.UPLOADING
                else -> UploadStatus.Status.PAUSED
            },
            uStatus,
            databaseRepository.getTotalPhotosCount(),
            databaseRepository.getProcessingPhotosCount(
                if (uploadManager.configuration.isVideoUploadEnabled) {
                    listOf(PhotoAttrEntity.MediaType.PHOTO.name, PhotoAttrEntity.MediaType.VIDEO.name)
                } else {
                    listOf(PhotoAttrEntity.MediaType.PHOTO.name)
                }
            )
        )
    }

    companion object {
        private const val CHIPS = "Controller"
        /**
         * This holds every Reason except LOW_CLOUD_STORAGE, so any reason that is not low cloud
         * storage stops the ordinary uploader.
         */
        private val ORDINARY_UPLOAD_CRITICAL_REASONS = listOf(*Reason.values())
            .filterNot { it == Reason.LOW_CLOUD_STORAGE }.toSet()
        /**
         * This is a narrower set: reasons outside it, such as AUTO_UPLOAD_DISABLED, do not stop
         * the forced uploader, while LOW_CLOUD_STORAGE does.
         */
        private val FORCE_UPLOAD_CRITICAL_REASONS = setOf(
            Reason.BACKEND_NOT_READ,
            Reason.ANOTHER_APP_INSTALLED,
            Reason.STORAGE_PERMISSION_NOT_GRANTED,
            Reason.NO_CONNECTION,
            Reason.CONNECTION_ROAMING,
            Reason.LOW_CLOUD_STORAGE,
            Reason.TOKEN_EXPIRED,
            Reason.CERT_PINNING_FAILED,
            Reason.LOGGING_OUT,
        )
    }
}
