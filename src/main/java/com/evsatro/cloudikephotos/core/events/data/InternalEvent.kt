/*
 * Defines a closed set of internal events: eight carry a value, a ScanStatus or a Boolean flag,
 * and six are data-free singletons.
 */
package com.evsatro.cloudikephotos.core.events.data

import com.evsatro.cloudikephotos.core.timeline.ScanStatus

sealed interface InternalEvent {
    /**
     * These are plain classes, not data classes, so two instances holding equal values are not
     * equal under ==.
     */
    class TokenExpiredEvent(val value: Boolean) : InternalEvent
    class CertificatePiningFailedEvent(val value: Boolean) : InternalEvent
    class MediaStorePermissionGrantedEvent(val value: Boolean) : InternalEvent
    class LowCloudStorageEvent(val value: Boolean) : InternalEvent
    class LogoutEvent(val value: Boolean) : InternalEvent
    class ScanStatusChangeEvent(val value: ScanStatus) : InternalEvent
    class BackendFetchEvent(val value: Boolean) : InternalEvent
    class FirstMediaChunkReadEvent(val value: Boolean) : InternalEvent

    /**
     * Objects hold no data, so every use shares one instance and a when branch matches it
     * directly.
     */
    object PermanentErroneousPhotoReloadedEvent : InternalEvent

    object UploadSucceedEvent : InternalEvent
    object UploadFailedEvent : InternalEvent
    object UploadCompletedEvent : InternalEvent
    object UploaderWorkerAddedEvent : InternalEvent

    object RetryTimeoutExpiredEvent : InternalEvent
}
