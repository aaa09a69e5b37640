package com.evsatro.cloudikephotos.core.events

import com.evsatro.cloudikephotos.core.events.data.EventSummaryDto
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import sd.o_2

/**
 * Central hub for app events. Each event kind has its own stream, and a combined summary holds the
 * latest event of every kind.
 */
interface EventManager {
    /**
     * Never null. It falls back to the all-default summary when the summary stream holds no value.
     */
    val currentEventSummary: EventSummaryDto

    /**
     * Accepts any InternalEvent subtype, routes it to the stream for its kind and folds it into
     * the summary.
     */
    fun pushEvent(event: InternalEvent)

    // region Event Observables
    fun getEventSummaryObservable(): o_2<EventSummaryDto>
    fun getTokenExpiredEventObservable(): o_2<InternalEvent.TokenExpiredEvent>
    fun getCertificatePiningFailedEventObservable(): o_2<InternalEvent.CertificatePiningFailedEvent>
    fun getMediaStorePermissionGrantedEventObservable(): o_2<InternalEvent.MediaStorePermissionGrantedEvent>
    fun getLowCloudStorageEventObservable(): o_2<InternalEvent.LowCloudStorageEvent>
    fun getLogoutEvenObservable(): o_2<InternalEvent.LogoutEvent>
    fun getBackendFetchEventObservable(): o_2<InternalEvent.BackendFetchEvent>
    fun getScanStatusChangeEventObservable(): o_2<InternalEvent.ScanStatusChangeEvent>
    fun getFirstMediaChunkReadEventObservable(): o_2<InternalEvent.FirstMediaChunkReadEvent>
    fun getPermanentErroneousPhotoReloadedEventObservable(): o_2<InternalEvent.PermanentErroneousPhotoReloadedEvent>
    fun getUploadSucceedEventObservable(): o_2<InternalEvent.UploadSucceedEvent>
    fun getUploadFailedEventObservable(): o_2<InternalEvent.UploadFailedEvent>
    fun getUploadCompletedEventObservable(): o_2<InternalEvent.UploadCompletedEvent>
    fun getUploaderWorkerAddedEventObservable(): o_2<InternalEvent.UploaderWorkerAddedEvent>
    fun getRetryTimeoutExpiredEventObservable(): o_2<InternalEvent.RetryTimeoutExpiredEvent>
    // endregion
}
