/*
 * Keeps the latest event of each kind in memory and republishes it through RxJava
 * BehaviorSubjects: one subject per event kind, plus one holding an EventSummaryDto that combines
 * the latest event of every kind. pushEvent is the only write path. It routes an event by its
 * runtime type to that kind's subject, builds a new summary by copying the current one with that
 * single field replaced, and then emits the summary. Every subject is created with a default
 * value, so any subscriber, early or late, gets the current state at once on subscribe and then
 * each later push.
 */
package com.evsatro.cloudikephotos.core.events

import com.evsatro.cloudikephotos.core.events.data.EventSummaryDto
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.Observable

/**
 * All state lives in the subjects below; the logger is used only to trace each pushed event.
 */
class EventManagerImpl(
    private val logger: LoggerWrapper,
) : EventManager {
    companion object {
        /**
         * Log tag passed with the trace line written by pushEvent.
         */
        private const val TAG = "EventManager"
    }

    // region States
    private val defaultEventSummary = EventSummaryDto(
        tokenExpiredEvent = InternalEvent.TokenExpiredEvent(false),
        certificatePiningFailedEvent = InternalEvent.CertificatePiningFailedEvent(false),
        mediaStorePermissionGranted = InternalEvent.MediaStorePermissionGrantedEvent(false),
        lowCloudStorageEvent = InternalEvent.LowCloudStorageEvent(false),
        logoutEvent = InternalEvent.LogoutEvent(false),
        scanStatusChangeEvent = InternalEvent.ScanStatusChangeEvent(ScanStatus.default()),
        backendFetchEvent = InternalEvent.BackendFetchEvent(false),
        firstMediaChunkReadEvent = InternalEvent.FirstMediaChunkReadEvent(false),
        permanentErroneousPhotoReloadedEvent = InternalEvent.PermanentErroneousPhotoReloadedEvent,
        uploadSucceedEvent = InternalEvent.UploadSucceedEvent,
        uploadFailedEvent = InternalEvent.UploadFailedEvent,
        uploadCompletedEvent = InternalEvent.UploadCompletedEvent,
        uploaderWorkerAddedEvent = InternalEvent.UploaderWorkerAddedEvent,
        retryTimeoutExpiredEvent = InternalEvent.RetryTimeoutExpiredEvent,
    )

    /**
     * This stream and every per-kind stream below start from defaultEventSummary. Each per-kind
     * stream therefore starts on the same object the summary holds for that kind: flags false,
     * scan status from ScanStatus.default().
     */
    private val eventSummaryBehaviorSubject: BehaviorSubject<EventSummaryDto> =
        BehaviorSubject.createDefault(defaultEventSummary)
    /**
     * Typed as Observable so the getter's return type does not expose the BehaviorSubject members used here, such as
     * onNext.
     */
    private val eventSummaryObservable: Observable<EventSummaryDto> = eventSummaryBehaviorSubject
    /**
     * Each per-kind subject replays only its own kind's latest event, apart from the summary;
     * pushEvent keeps the two in step by writing the per-kind subject and then the summary.
     */
    private val tokenExpiredBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.tokenExpiredEvent)
    private val certificatePiningFailedEventBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.certificatePiningFailedEvent)
    private val mediaStorePermissionGrantedEventBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.mediaStorePermissionGranted)
    private val lowCloudStorageEventBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.lowCloudStorageEvent)
    private val logoutEvenBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.logoutEvent)
    private val backendFetchEventBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.backendFetchEvent)
    /**
     * Starts at ScanStatus.default(), so a scan-status subscriber sees that value before any real
     * change is pushed.
     */
    private val scanStatusChangeEventBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.scanStatusChangeEvent)
    private val firstMediaChunkReadEventBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.firstMediaChunkReadEvent)
    /**
     * The reload, upload, worker-added and retry kinds are single objects with no payload, so the
     * default and every push carry the same instance. A new subscriber receives that object on
     * subscribe even if it was never pushed. Repeated pushes are each delivered, because a
     * BehaviorSubject does not drop repeats.
     */
    private val permanentErroneousPhotoReloadedEventBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.permanentErroneousPhotoReloadedEvent)
    private val uploadSucceedEventBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.uploadSucceedEvent)
    private val uploadFailedEventBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.uploadFailedEvent)
    private val uploadCompletedEventBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.uploadCompletedEvent)
    private val uploaderWorkerAddedEventBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.uploaderWorkerAddedEvent)
    private val retryTimeoutExpiredBehaviorSubject =
        BehaviorSubject.createDefault(defaultEventSummary.retryTimeoutExpiredEvent)
    // endregion

    override val currentEventSummary: EventSummaryDto
        get() = eventSummaryBehaviorSubject.value ?: defaultEventSummary

    /**
     * Order matters here: the per-kind subject emits first, then the summary. Subjects call
     * subscribers on the pushing thread unless a subscriber switches threads, so a per-kind
     * subscriber that reads currentEventSummary inside its callback still sees the summary as it
     * was before this event. Example: pushing TokenExpiredEvent(true) into the default state sends
     * it to token-expired subscribers. It then emits a summary equal to the old one, except that
     * tokenExpiredEvent is now the pushed instance.
     */
    override fun pushEvent(event: InternalEvent) {
        // simpleName is taken from the event's runtime class; for the object kinds it is the
        // object's own name.
        logger.logV(TAG, "New event received - ${event::class.simpleName}!")
        // The when is used as a value with no else branch, so it must cover every InternalEvent
        // subtype, and a new subtype will not compile until it gets a branch here. Each existing
        // kind also has its own subject, getter, summary field and default entry.
        val eventSummary = when (event) {
            is InternalEvent.TokenExpiredEvent -> {
                tokenExpiredBehaviorSubject.onNext(event)
                // The copy starts from the latest summary, so the other kinds keep their fields.
                // The default fallback applies only when the subject holds no value, which
                // createDefault rules out unless the subject has been terminated.
                eventSummaryBehaviorSubject.value?.copy(tokenExpiredEvent = event)
                    ?: defaultEventSummary.copy(tokenExpiredEvent = event)
            }
            is InternalEvent.CertificatePiningFailedEvent -> {
                certificatePiningFailedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.value?.copy(certificatePiningFailedEvent = event)
                    ?: defaultEventSummary.copy(certificatePiningFailedEvent = event)
            }
            is InternalEvent.MediaStorePermissionGrantedEvent -> {
                mediaStorePermissionGrantedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.value?.copy(mediaStorePermissionGranted = event)
                    ?: defaultEventSummary.copy(mediaStorePermissionGranted = event)
            }
            is InternalEvent.LowCloudStorageEvent -> {
                lowCloudStorageEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.value?.copy(lowCloudStorageEvent = event)
                    ?: defaultEventSummary.copy(lowCloudStorageEvent = event)
            }
            is InternalEvent.LogoutEvent -> {
                logoutEvenBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.value?.copy(logoutEvent = event)
                    ?: defaultEventSummary.copy(logoutEvent = event)
            }
            is InternalEvent.BackendFetchEvent -> {
                backendFetchEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.value?.copy(backendFetchEvent = event)
                    ?: defaultEventSummary.copy(backendFetchEvent = event)
            }
            is InternalEvent.ScanStatusChangeEvent -> {
                scanStatusChangeEventBehaviorSubject.onNext(event)
                // The summary keeps the event object itself, so
                // currentEventSummary.scanStatusChangeEvent is the same instance just sent to
                // scan-status subscribers.
                eventSummaryBehaviorSubject.value?.copy(scanStatusChangeEvent = event)
                    ?: defaultEventSummary.copy(scanStatusChangeEvent = event)
            }
            is InternalEvent.FirstMediaChunkReadEvent -> {
                firstMediaChunkReadEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.value?.copy(firstMediaChunkReadEvent = event)
                    ?: defaultEventSummary.copy(firstMediaChunkReadEvent = event)
            }
            is InternalEvent.PermanentErroneousPhotoReloadedEvent -> {
                permanentErroneousPhotoReloadedEventBehaviorSubject.onNext(event)
                // Pushing an object kind puts the same instance back into the field. The new
                // summary is therefore equal to the old one, yet it is still emitted and summary
                // subscribers are notified.
                eventSummaryBehaviorSubject.value?.copy(permanentErroneousPhotoReloadedEvent = event)
                    ?: defaultEventSummary.copy(permanentErroneousPhotoReloadedEvent = event)
            }
            is InternalEvent.UploadSucceedEvent -> {
                uploadSucceedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.value?.copy(uploadSucceedEvent = event)
                    ?: defaultEventSummary.copy(uploadSucceedEvent = event)
            }
            is InternalEvent.UploadFailedEvent -> {
                uploadFailedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.value?.copy(uploadFailedEvent = event)
                    ?: defaultEventSummary.copy(uploadFailedEvent = event)
            }
            is InternalEvent.UploadCompletedEvent -> {
                uploadCompletedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.value?.copy(uploadCompletedEvent = event)
                    ?: defaultEventSummary.copy(uploadCompletedEvent = event)
            }
            is InternalEvent.UploaderWorkerAddedEvent -> {
                uploaderWorkerAddedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.value?.copy(uploaderWorkerAddedEvent = event)
                    ?: defaultEventSummary.copy(uploaderWorkerAddedEvent = event)
            }
            is InternalEvent.RetryTimeoutExpiredEvent -> {
                retryTimeoutExpiredBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.value?.copy(retryTimeoutExpiredEvent = event)
                    ?: defaultEventSummary.copy(retryTimeoutExpiredEvent = event)
            }
        }
        // Placed after the when, so each pushEvent call emits exactly one summary, whatever the
        // kind.
        eventSummaryBehaviorSubject.onNext(eventSummary)
    }

    /**
     * Subscribers get the latest summary at once, then one new summary per pushEvent call.
     */
    override fun getEventSummaryObservable(): Observable<EventSummaryDto> = eventSummaryObservable
    /**
     * Each getter returns the per-kind subject itself, upcast to Observable, with no mapping or
     * filtering.
     */
    override fun getTokenExpiredEventObservable(): Observable<InternalEvent.TokenExpiredEvent> =
        tokenExpiredBehaviorSubject

    override fun getCertificatePiningFailedEventObservable(): Observable<InternalEvent.CertificatePiningFailedEvent> =
        certificatePiningFailedEventBehaviorSubject

    override fun getMediaStorePermissionGrantedEventObservable(): Observable<InternalEvent.MediaStorePermissionGrantedEvent> =
        mediaStorePermissionGrantedEventBehaviorSubject

    override fun getLowCloudStorageEventObservable(): Observable<InternalEvent.LowCloudStorageEvent> =
        lowCloudStorageEventBehaviorSubject

    override fun getLogoutEvenObservable(): Observable<InternalEvent.LogoutEvent> =
        logoutEvenBehaviorSubject

    override fun getBackendFetchEventObservable(): Observable<InternalEvent.BackendFetchEvent> =
        backendFetchEventBehaviorSubject

    override fun getScanStatusChangeEventObservable(): Observable<InternalEvent.ScanStatusChangeEvent> =
        scanStatusChangeEventBehaviorSubject

    override fun getFirstMediaChunkReadEventObservable(): Observable<InternalEvent.FirstMediaChunkReadEvent> =
        firstMediaChunkReadEventBehaviorSubject

    override fun getPermanentErroneousPhotoReloadedEventObservable(): Observable<InternalEvent.PermanentErroneousPhotoReloadedEvent> =
        permanentErroneousPhotoReloadedEventBehaviorSubject

    override fun getUploadSucceedEventObservable(): Observable<InternalEvent.UploadSucceedEvent> =
        uploadSucceedEventBehaviorSubject

    override fun getUploadFailedEventObservable(): Observable<InternalEvent.UploadFailedEvent> =
        uploadFailedEventBehaviorSubject

    override fun getUploadCompletedEventObservable(): Observable<InternalEvent.UploadCompletedEvent> =
        uploadCompletedEventBehaviorSubject

    override fun getUploaderWorkerAddedEventObservable(): Observable<InternalEvent.UploaderWorkerAddedEvent> =
        uploaderWorkerAddedEventBehaviorSubject

    /**
     * Like every stream returned here, this one never completes or errors, because no subject in
     * this class is ever completed or given an error.
     */
    override fun getRetryTimeoutExpiredEventObservable(): Observable<InternalEvent.RetryTimeoutExpiredEvent> =
        retryTimeoutExpiredBehaviorSubject
}
