package com.evsatro.cloudikephotos.core.events

import com.evsatro.cloudikephotos.core.events.data.EventSummaryDto
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper
import qe.a_2
import sd.o_2

/**
 * Keeps one stream per event kind plus a summary stream. Every push updates both.
 */
class EventManagerImpl(
    private val logger: LoggerWrapper,
) : EventManager {
    companion object {
        private const val TAG = "EventManager"
    }

    // region States
    private val defaultEventSummary = EventSummaryDto(
        tokenExpiredEvent = InternalEvent.TokenExpiredEvent(false),
        certificatePiningFailedEvent = InternalEvent.CertificatePiningFailedEvent(false),
        mediaStorePermissionGranted = InternalEvent.MediaStorePermissionGrantedEvent(false),
        lowCloudStorageEvent = InternalEvent.LowCloudStorageEvent(false),
        logoutEvent = InternalEvent.LogoutEvent(false),
        scanStatusChangeEvent = InternalEvent.ScanStatusChangeEvent(ScanStatus.default_()),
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
     * scan status from ScanStatus.default_().
     */
    private val eventSummaryBehaviorSubject: a_2<EventSummaryDto> =
        a_2.s(defaultEventSummary)
    /**
     * Typed as o_2 so the getter's return type does not expose the a_2 members used here, such as
     * onNext.
     */
    private val eventSummaryObservable: o_2<EventSummaryDto> = eventSummaryBehaviorSubject
    private val tokenExpiredBehaviorSubject =
        a_2.s(defaultEventSummary.tokenExpiredEvent)
    private val certificatePiningFailedEventBehaviorSubject =
        a_2.s(defaultEventSummary.certificatePiningFailedEvent)
    private val mediaStorePermissionGrantedEventBehaviorSubject =
        a_2.s(defaultEventSummary.mediaStorePermissionGranted)
    private val lowCloudStorageEventBehaviorSubject =
        a_2.s(defaultEventSummary.lowCloudStorageEvent)
    private val logoutEvenBehaviorSubject =
        a_2.s(defaultEventSummary.logoutEvent)
    private val backendFetchEventBehaviorSubject =
        a_2.s(defaultEventSummary.backendFetchEvent)
    private val scanStatusChangeEventBehaviorSubject =
        a_2.s(defaultEventSummary.scanStatusChangeEvent)
    private val firstMediaChunkReadEventBehaviorSubject =
        a_2.s(defaultEventSummary.firstMediaChunkReadEvent)
    private val permanentErroneousPhotoReloadedEventBehaviorSubject =
        a_2.s(defaultEventSummary.permanentErroneousPhotoReloadedEvent)
    private val uploadSucceedEventBehaviorSubject =
        a_2.s(defaultEventSummary.uploadSucceedEvent)
    private val uploadFailedEventBehaviorSubject =
        a_2.s(defaultEventSummary.uploadFailedEvent)
    private val uploadCompletedEventBehaviorSubject =
        a_2.s(defaultEventSummary.uploadCompletedEvent)
    private val uploaderWorkerAddedEventBehaviorSubject =
        a_2.s(defaultEventSummary.uploaderWorkerAddedEvent)
    private val retryTimeoutExpiredBehaviorSubject =
        a_2.s(defaultEventSummary.retryTimeoutExpiredEvent)
    // endregion

    override val currentEventSummary: EventSummaryDto
        get() = eventSummaryBehaviorSubject.t() ?: defaultEventSummary

    /**
     * Two emissions per call, always in this order: first the per-kind stream, then the summary
     * stream.
     */
    override fun pushEvent(event: InternalEvent) {
        // Logs only the event's class name, not its contents.
        logger.logV(TAG, "New event received - ${event::class.simpleName}!")
        // This when is used as an expression with no else branch, so it must cover every
        // InternalEvent subtype. A new subtype will not compile until it gets a branch here, and
        // that branch must set the matching summary field.
        val eventSummary = when (event) {
            is InternalEvent.TokenExpiredEvent -> {
                // Per-kind subscribers are notified before the summary changes. A subscriber that
                // reads currentEventSummary from inside this callback still sees the previous
                // summary.
                tokenExpiredBehaviorSubject.onNext(event)
                // If t() returns null, the summary is rebuilt from defaultEventSummary. Every
                // other field then resets to its default instead of keeping earlier events. For
                // example, a previous LogoutEvent(true) would read as LogoutEvent(false) again.
                eventSummaryBehaviorSubject.t()?.copy(tokenExpiredEvent = event)
                    ?: defaultEventSummary.copy(tokenExpiredEvent = event)
            }
            is InternalEvent.CertificatePiningFailedEvent -> {
                certificatePiningFailedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(certificatePiningFailedEvent = event)
                    ?: defaultEventSummary.copy(certificatePiningFailedEvent = event)
            }
            is InternalEvent.MediaStorePermissionGrantedEvent -> {
                mediaStorePermissionGrantedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(mediaStorePermissionGranted = event)
                    ?: defaultEventSummary.copy(mediaStorePermissionGranted = event)
            }
            is InternalEvent.LowCloudStorageEvent -> {
                lowCloudStorageEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(lowCloudStorageEvent = event)
                    ?: defaultEventSummary.copy(lowCloudStorageEvent = event)
            }
            is InternalEvent.LogoutEvent -> {
                logoutEvenBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(logoutEvent = event)
                    ?: defaultEventSummary.copy(logoutEvent = event)
            }
            is InternalEvent.BackendFetchEvent -> {
                backendFetchEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(backendFetchEvent = event)
                    ?: defaultEventSummary.copy(backendFetchEvent = event)
            }
            is InternalEvent.ScanStatusChangeEvent -> {
                // The scan status is stored whole. The new event replaces the previous ScanStatus
                // and is not merged with it.
                scanStatusChangeEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(scanStatusChangeEvent = event)
                    ?: defaultEventSummary.copy(scanStatusChangeEvent = event)
            }
            is InternalEvent.FirstMediaChunkReadEvent -> {
                firstMediaChunkReadEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(firstMediaChunkReadEvent = event)
                    ?: defaultEventSummary.copy(firstMediaChunkReadEvent = event)
            }
            is InternalEvent.PermanentErroneousPhotoReloadedEvent -> {
                permanentErroneousPhotoReloadedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(permanentErroneousPhotoReloadedEvent = event)
                    ?: defaultEventSummary.copy(permanentErroneousPhotoReloadedEvent = event)
            }
            is InternalEvent.UploadSucceedEvent -> {
                // UploadSucceedEvent and the kinds after it are objects with no state, so this
                // copy leaves the field value unchanged. The summary is still emitted again below,
                // so summary subscribers get a new emission on every push of these kinds.
                uploadSucceedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(uploadSucceedEvent = event)
                    ?: defaultEventSummary.copy(uploadSucceedEvent = event)
            }
            is InternalEvent.UploadFailedEvent -> {
                uploadFailedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(uploadFailedEvent = event)
                    ?: defaultEventSummary.copy(uploadFailedEvent = event)
            }
            is InternalEvent.UploadCompletedEvent -> {
                uploadCompletedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(uploadCompletedEvent = event)
                    ?: defaultEventSummary.copy(uploadCompletedEvent = event)
            }
            is InternalEvent.UploaderWorkerAddedEvent -> {
                uploaderWorkerAddedEventBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(uploaderWorkerAddedEvent = event)
                    ?: defaultEventSummary.copy(uploaderWorkerAddedEvent = event)
            }
            is InternalEvent.RetryTimeoutExpiredEvent -> {
                retryTimeoutExpiredBehaviorSubject.onNext(event)
                eventSummaryBehaviorSubject.t()?.copy(retryTimeoutExpiredEvent = event)
                    ?: defaultEventSummary.copy(retryTimeoutExpiredEvent = event)
            }
        }
        // Emits the merged summary once per push, after the per-kind stream has already emitted.
        eventSummaryBehaviorSubject.onNext(eventSummary)
    }

    /**
     * Returns the same instance on every call.
     */
    override fun getEventSummaryObservable(): o_2<EventSummaryDto> = eventSummaryObservable
    /**
     * Each getter returns the per-kind subject itself, upcast to o_2, with no mapping or
     * filtering.
     */
    override fun getTokenExpiredEventObservable(): o_2<InternalEvent.TokenExpiredEvent> =
        tokenExpiredBehaviorSubject

    override fun getCertificatePiningFailedEventObservable(): o_2<InternalEvent.CertificatePiningFailedEvent> =
        certificatePiningFailedEventBehaviorSubject

    override fun getMediaStorePermissionGrantedEventObservable(): o_2<InternalEvent.MediaStorePermissionGrantedEvent> =
        mediaStorePermissionGrantedEventBehaviorSubject

    override fun getLowCloudStorageEventObservable(): o_2<InternalEvent.LowCloudStorageEvent> =
        lowCloudStorageEventBehaviorSubject

    override fun getLogoutEvenObservable(): o_2<InternalEvent.LogoutEvent> =
        logoutEvenBehaviorSubject

    override fun getBackendFetchEventObservable(): o_2<InternalEvent.BackendFetchEvent> =
        backendFetchEventBehaviorSubject

    override fun getScanStatusChangeEventObservable(): o_2<InternalEvent.ScanStatusChangeEvent> =
        scanStatusChangeEventBehaviorSubject

    override fun getFirstMediaChunkReadEventObservable(): o_2<InternalEvent.FirstMediaChunkReadEvent> =
        firstMediaChunkReadEventBehaviorSubject

    override fun getPermanentErroneousPhotoReloadedEventObservable(): o_2<InternalEvent.PermanentErroneousPhotoReloadedEvent> =
        permanentErroneousPhotoReloadedEventBehaviorSubject

    override fun getUploadSucceedEventObservable(): o_2<InternalEvent.UploadSucceedEvent> =
        uploadSucceedEventBehaviorSubject

    override fun getUploadFailedEventObservable(): o_2<InternalEvent.UploadFailedEvent> =
        uploadFailedEventBehaviorSubject

    override fun getUploadCompletedEventObservable(): o_2<InternalEvent.UploadCompletedEvent> =
        uploadCompletedEventBehaviorSubject

    override fun getUploaderWorkerAddedEventObservable(): o_2<InternalEvent.UploaderWorkerAddedEvent> =
        uploaderWorkerAddedEventBehaviorSubject

    override fun getRetryTimeoutExpiredEventObservable(): o_2<InternalEvent.RetryTimeoutExpiredEvent> =
        retryTimeoutExpiredBehaviorSubject
}
