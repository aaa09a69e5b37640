/*
 * Declares one hub for app-wide events, built on RxJava. Producers hand any InternalEvent to
 * pushEvent. Consumers either read the combined snapshot of the latest event of each kind, or
 * subscribe to a stream that carries only one kind.
 */
package com.evsatro.cloudikephotos.core.events

import com.evsatro.cloudikephotos.core.events.data.EventSummaryDto
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import io.reactivex.Observable

interface EventManager {
    /**
     * A snapshot that can be read without subscribing; it holds one field for each event kind.
     */
    val currentEventSummary: EventSummaryDto

    /**
     * The single entry point for every event kind; the runtime type of the event decides which
     * per-kind stream receives it.
     */
    fun pushEvent(event: InternalEvent)

    // region Event Observables
    fun getEventSummaryObservable(): Observable<EventSummaryDto>
    /**
     * Each getter below returns a stream typed to one InternalEvent subtype, so a subscriber never
     * has to filter or cast.
     */
    fun getTokenExpiredEventObservable(): Observable<InternalEvent.TokenExpiredEvent>
    fun getCertificatePiningFailedEventObservable(): Observable<InternalEvent.CertificatePiningFailedEvent>
    fun getMediaStorePermissionGrantedEventObservable(): Observable<InternalEvent.MediaStorePermissionGrantedEvent>
    fun getLowCloudStorageEventObservable(): Observable<InternalEvent.LowCloudStorageEvent>
    fun getLogoutEvenObservable(): Observable<InternalEvent.LogoutEvent>
    fun getBackendFetchEventObservable(): Observable<InternalEvent.BackendFetchEvent>
    fun getScanStatusChangeEventObservable(): Observable<InternalEvent.ScanStatusChangeEvent>
    fun getFirstMediaChunkReadEventObservable(): Observable<InternalEvent.FirstMediaChunkReadEvent>
    fun getPermanentErroneousPhotoReloadedEventObservable(): Observable<InternalEvent.PermanentErroneousPhotoReloadedEvent>
    fun getUploadSucceedEventObservable(): Observable<InternalEvent.UploadSucceedEvent>
    fun getUploadFailedEventObservable(): Observable<InternalEvent.UploadFailedEvent>
    fun getUploadCompletedEventObservable(): Observable<InternalEvent.UploadCompletedEvent>
    fun getUploaderWorkerAddedEventObservable(): Observable<InternalEvent.UploaderWorkerAddedEvent>
    fun getRetryTimeoutExpiredEventObservable(): Observable<InternalEvent.RetryTimeoutExpiredEvent>
    // endregion
}
