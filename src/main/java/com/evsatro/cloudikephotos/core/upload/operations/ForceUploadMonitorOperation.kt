/*
 * Builds a Single that completes when a given set of photos has been force-uploaded. On subscribe
 * it watches two streams. Blocking reasons in the upload status stream become typed errors, and a
 * database stream of the photos' master entities decides between success and permanent failure.
 * Both subscriptions live in one composite handed to the emitter, so disposing the Single stops
 * them. Internal operations also tolerate a lost connection for 20 seconds, ask the timeline to
 * reload on a backend reason, and fail on a few more reasons.
 */
package com.evsatro.cloudikephotos.core.upload.operations

import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.upload.data.UploadError
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepository
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.internal.functions.Functions
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * isInternalOperation enables the connection timer and the last three status branches;
 * photoItemList supplies the ids whose entities are watched.
 */
class ForceUploadMonitorOperation(
    private val isInternalOperation: Boolean,
    private val photoItemList: List<PhotoItem>,
    private val uploadStatusObservable: Observable<UploadStatus>,
    private val databaseRepository: UploadDatabaseRepository,
    private val logger: TargetLogger,
) : SingleOnSubscribe<List<PhotoMasterEntity>> {

    companion object {
        private const val CHIPS = "Force Upload Monitor"
    }

    /**
     * Holds the status, timer and database subscriptions; handed to the emitter so they end with
     * the Single.
     */
    private val disposable = CompositeDisposable()

    override fun subscribe(emitter: SingleEmitter<List<PhotoMasterEntity>>) {
        // Local to one subscription, so later statuses can find and cancel a pending no-connection
        // timer.
        var timerDisposable: Disposable? = null

        // Each status first may cancel a pending timer, then is matched against reasons in order;
        // only the first branch whose reason is present runs.
        disposable.add(uploadStatusObservable.subscribe { status ->
            if (status.reasons.contains(UploadStatus.Reason.NO_CONNECTION).not() &&
                isInternalOperation
            ) {
                // The connection is back, so a pending 20-second failure is dropped; a later loss
                // starts a fresh timer.
                timerDisposable?.dispose()
            }
            when {
                // Order matters: for example, reasons {NO_CONNECTION, LOW_CLOUD_STORAGE} reach the
                // quota branch first, so the Single fails with QuotaExceededException and no timer
                // starts.
                status.reasons.contains(UploadStatus.Reason.TOKEN_EXPIRED) -> {
                    logger.logW("Token expired detected", CHIPS)
                    emitter.onError(UnauthorizedException())
                }

                status.reasons.contains(UploadStatus.Reason.LOW_CLOUD_STORAGE) -> {
                    logger.logW("Storage full detected", CHIPS)
                    emitter.onError(QuotaExceededException())
                }

                status.reasons.contains(UploadStatus.Reason.CONNECTION_ROAMING) -> {
                    logger.logE("Roaming detected: uploading is not allowed", CHIPS)
                    emitter.onError(UploadError("Uploading in roaming is not allowed"))
                }

                status.reasons.contains(UploadStatus.Reason.CERT_PINNING_FAILED) -> {
                    logger.logE("Certificate pinning failed", CHIPS)
                    emitter.onError(SSLPinningException())
                }

                status.reasons.contains(UploadStatus.Reason.LOGGING_OUT) -> {
                    logger.logE("Logging out; uploading is interrupted", CHIPS)
                    emitter.onError(UploadError("Logging out; uploading is interrupted"))
                }

                // Repeated NO_CONNECTION statuses keep the first timer instead of restarting its
                // 20-second window; for non-internal operations this reason triggers nothing.
                status.reasons.contains(UploadStatus.Reason.NO_CONNECTION) && isInternalOperation -> {
                    // Fails the operation if the connection is not restored within 20 seconds
                    if (timerDisposable == null || timerDisposable?.isDisposed == true) {
                        logger.logW("No internet connection! Start timer with exception", CHIPS)
                        // The timer is also added to the composite, so disposing the Single
                        // cancels it.
                        disposable.add(Flowable.timer(20, TimeUnit.SECONDS)
                            .subscribe(
                                { handleNoInternet(emitter) },
                                Functions.ON_ERROR_MISSING,
                                Functions.EMPTY_ACTION
                            ).also { timerDisposable = it })
                    }
                }

                status.reasons.contains(UploadStatus.Reason.BACKEND_NOT_READ) && isInternalOperation -> {
                    // Requests a backend reload without failing the Single; the operation keeps
                    // waiting for the database result.
                    PhotoManager.timeline.reloadBackend(false)
                }

                status.reasons.contains(UploadStatus.Reason.ANOTHER_APP_INSTALLED) && isInternalOperation -> {
                    emitter.onError(IllegalStateException("Another app installed"))
                }

                status.reasons.contains(UploadStatus.Reason.STORAGE_PERMISSION_NOT_GRANTED) && isInternalOperation -> {
                    emitter.onError(PermissionsNotGrantedException())
                }
            }
        })

        // Emits the master entities for the requested ids; each emission is checked for completion
        // or permanent failure.
        disposable.add(databaseRepository.createPhotoForcedUploadsObservable(photoItemList.map { it.id })
            .subscribe { handleForcedUploads(it, emitter) })

        // Disposing the Single, or its success or error, disposes the composite and with it every
        // subscription above.
        emitter.setDisposable(disposable)
    }

    /**
     * Runs when the 20-second timer fires before any status without NO_CONNECTION has cancelled
     * it.
     */
    private fun handleNoInternet(emitter: SingleEmitter<List<PhotoMasterEntity>>) {
        val exception = UnknownHostException("No internet connection")
        logger.logW("Exception was occurred!", exception, CHIPS)
        emitter.onError(exception)
    }

    private fun handleForcedUploads(
        list: List<PhotoMasterEntity>,
        emitter: SingleEmitter<List<PhotoMasterEntity>>,
    ) {
        // An empty result means none of the requested rows remain, and this is reported as success
        // with an empty list rather than as an error.
        if (list.isEmpty()) {
            logger.logV(
                "All force upload items were cancelled. Initial list: $photoItemList",
                CHIPS
            )
            emitter.onSuccess(emptyList())
            return
        }
        // Success needs every entity to be DONE; the stored status strings are compared with the
        // enum names.
        if (list.all { it.uploadStatus == PhotoMasterEntity.UploadStatus.DONE.name }) {
            logger.logV("All force upload items are done: $list.", CHIPS)
            emitter.onSuccess(list)
            return
        }
        // A single PERMANENT_ERROR fails the whole Single. If neither check matches, nothing is
        // emitted and the next database emission is awaited; for example, one DONE entity and one
        // still in progress just waits.
        if (list.any { it.uploadStatus == PhotoMasterEntity.UploadStatus.PERMANENT_ERROR.name }) {
            logger.logE("One of photo entities stuck with permanent error: $list.", CHIPS)
            emitter.onError(UploadError("One of photo entities stuck with permanent error: $list"))
        }
    }
}
