/*
 * Bundles one value of each InternalEvent variant into a single record, fourteen fields in all, so
 * a caller can pass every event's latest state together.
 */
package com.evsatro.cloudikephotos.core.events.data

/**
 * The eight value-carrying variants are plain classes, so the generated equals compares those
 * fields by reference; the object fields always match.
 */
data class EventSummaryDto(
    val tokenExpiredEvent: InternalEvent.TokenExpiredEvent,
    val certificatePiningFailedEvent: InternalEvent.CertificatePiningFailedEvent,
    val mediaStorePermissionGranted: InternalEvent.MediaStorePermissionGrantedEvent,
    val lowCloudStorageEvent: InternalEvent.LowCloudStorageEvent,
    val logoutEvent: InternalEvent.LogoutEvent,
    val scanStatusChangeEvent: InternalEvent.ScanStatusChangeEvent,
    val backendFetchEvent: InternalEvent.BackendFetchEvent,
    val firstMediaChunkReadEvent: InternalEvent.FirstMediaChunkReadEvent,
    val permanentErroneousPhotoReloadedEvent: InternalEvent.PermanentErroneousPhotoReloadedEvent,
    val uploadSucceedEvent: InternalEvent.UploadSucceedEvent,
    val uploadFailedEvent: InternalEvent.UploadFailedEvent,
    val uploadCompletedEvent: InternalEvent.UploadCompletedEvent,
    val uploaderWorkerAddedEvent: InternalEvent.UploaderWorkerAddedEvent,
    val retryTimeoutExpiredEvent: InternalEvent.RetryTimeoutExpiredEvent
)
