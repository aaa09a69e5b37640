/*
 * Runs one upload attempt for a single queued item as the body of an RxJava Completable. subscribe
 * calls upload, which blocks while ProvideUploaderItemOperation yields an UploaderItem and the
 * uploader built at construction sends it. Each known failure then becomes a new item state in
 * UploadDatabaseRepository, and some failures also push an event. The concrete uploader type
 * decides how several HTTP codes are treated. The item field is written only by doUpload, and
 * every state helper reads it.
 */
package com.evsatro.cloudikephotos.core.upload.operations

import android.content.Context
import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.upload.UploadManager
import com.evsatro.cloudikephotos.core.upload.data.FatalAccessError
import com.evsatro.cloudikephotos.core.upload.data.FileModifiedException
import com.evsatro.cloudikephotos.core.upload.data.LoadFileException
import com.evsatro.cloudikephotos.core.upload.data.UploadCancelledException
import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem
import com.evsatro.cloudikephotos.core.upload.policy.UploadPolicyProvider
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepository
import com.evsatro.cloudikephotos.core.upload.repository.network.UploadNetworkRepository
import com.evsatro.cloudikephotos.core.upload.repository.network.data.WrongChecksumExceptionBody
import com.evsatro.cloudikephotos.core.upload.repository.network.uploaders.Uploader
import com.evsatro.cloudikephotos.core.upload.repository.network.uploaders.UploaderOld
import com.evsatro.cloudikephotos.core.upload.repository.network.uploaders.UploaderProxy
import com.evsatro.cloudikephotos.core.user.UserManager
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.HttpException
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.CompletableSource
import io.reactivex.Single

class UploadOperation(
    private val isForced: Boolean,
    private val uploadId: String,
    private val workerId: String,
    private val context: Context,
    private val policyProvider: UploadPolicyProvider,
    private val uploadManager: UploadManager,
    private val eventManager: EventManager,
    private val userManager: UserManager,
    private val networkRepository: UploadNetworkRepository,
    private val databaseRepository: UploadDatabaseRepository,

    private val logger: TargetLogger,
) : CompletableOnSubscribe {

    /**
     * Assigned only in doUpload, once the item provider has emitted; the mark helpers and the log
     * messages all read it.
     */
    private lateinit var uploaderItem: UploaderItem

    /**
     * Created once per operation; handleHttpException checks whether it is an UploaderProxy or an
     * UploaderOld to pick a branch.
     */
    private val uploader: Uploader = networkRepository.createUploader(databaseRepository, logger)

    override fun subscribe(emitter: CompletableEmitter) {
        // upload() turns the known failures into item states. runCatching catches every other
        // Throwable, which goes to onError; onComplete runs only if upload returns normally.
        emitter.runCatching {
            upload()
            onComplete()
        }.onFailure { emitter.onError(it) }
    }

    private fun uploadItem() {
        try {
            // The provider emits the item, doUpload stores it and returns the uploader's
            // Completable, and blockingAwait holds the calling thread until that finishes or
            // fails. The appended source completes at once and adds nothing to the result.
            Single.create(
                ProvideUploaderItemOperation(
                    isForced = isForced,
                    uploadId = uploadId,
                    workerId = workerId,
                    context = context,
                    eventManager = eventManager,
                    policyProvider = policyProvider,
                    userManager = PhotoManager.userManager,
                    databaseRepository = databaseRepository,
                    logger = logger,
                )
            ).flatMapCompletable(::doUpload).andThen(CompletableSource { it.onComplete() }).blockingAwait()

        } catch (ex: RuntimeException) {
            // blockingAwait rethrows checked exceptions wrapped in a RuntimeException, so the
            // cause is thrown instead. This lets upload's typed catch clauses, such as the
            // IOException subclasses and InterruptedException, match. Any RuntimeException that
            // carries a cause is unwrapped the same way.
            val causeException = ex.cause
            if (causeException != null) {
                logger.logV("Unwrapping exception $ex to $causeException")
                throw causeException
            }

            throw ex
        }
    }

    private fun doUpload(it: UploaderItem): CompletableSource {
        uploaderItem = it
        return uploader.upload(uploaderItem)
    }

    /**
     * Every Throwable from uploadItem ends here as a state change, so upload returns normally
     * unless a handler itself throws. Clause order matters because of subclassing:
     * SocketTimeoutException is an InterruptedIOException, and it, the SSL exceptions,
     * UnknownHostException and SocketException are all IOExceptions. Each must precede the
     * IOException clause, or it would be marked erroneous instead.
     */
    private fun upload() {
        try {
            uploadItem()
        } catch (hx: HttpException) {
            handleHttpException(hx)
        } catch (e: LoadFileException) {
            logger.logE("Error loading local file: $uploaderItem", e)
            markUploaderErroneous(false)
        } catch (e: FatalAccessError) {
            logger.logE("Fatal access error: $uploaderItem", e)
            markUploaderPermanentlyErroneous()
        } catch (e: FileModifiedException) {
            logger.logE("File was unexpectedly modified: $uploaderItem", e)
            markUploaderErroneous(true)
        } catch (e: UploadCancelledException) {
            markUploaderInterrupted()
        } catch (e: SocketTimeoutException) {
            logger.logE("Socket timeout caught", e)
            markUploaderInterrupted()
        } catch (e: SSLPeerUnverifiedException) {
            logger.logE("SSL pinning error on file: $uploaderItem", e)
            markUploaderPending()
            eventManager.pushEvent(InternalEvent.CertificatePiningFailedEvent(true))
        } catch (e: SSLHandshakeException) {
            // A handshake that fails because certificate validation threw is handled like the
            // pinning failure above; any other handshake failure puts the item back to its
            // original status.
            if (e.cause is CertificateException) {
                logger.logE("SSL pinning error on file: $uploaderItem", e)
                markUploaderPending()
                eventManager.pushEvent(InternalEvent.CertificatePiningFailedEvent(true))
            } else {
                logger.logE("SSL handshake failed on file $uploaderItem", e)
                revertUploaderStatusToOriginal()
            }
        } catch (ex: DeviceInRoamingException) {
            logger.logW("Photo can't be uploaded in roaming: " + uploaderItem, ex)

            markUploaderInterrupted()
        } catch (e: InterruptedIOException) {
            logger.logW("Interrupted IO exception while uploading $uploaderItem; ${e.message}", e)
            markUploaderInterrupted()
        } catch (e: UnknownHostException) {
            logger.logW("Unknown host exception while uploading $uploaderItem", e)
            logger.logV("${NetworkMonitor.networkState}")
            revertUploaderStatusToOriginal()
        } catch (e: SocketException) {
            // Interrupt the upload rather than mark the item erroneous
            logger.logE("SocketException caught: ${e.message}", e)
            markUploaderInterrupted()
        } catch (e: IOException) {
            logger.logE("IOException caught: ${e.message}", e)
            markUploaderErroneous(false)
        } catch (e: InterruptedException) {
            logger.logW("Interrupted while uploading $uploaderItem; ${e.message}", e)
            markUploaderInterrupted()
        } catch (e: Throwable) {
            logger.logE("Error uploading item $uploaderItem; ${e.message}", e)
            markUploaderErroneous(false)
        }
    }

    /**
     * when picks the first matching branch, so the code and the uploader type together choose the
     * state. For example, 422 from an UploaderOld marks the item permanently erroneous, while 422
     * from an UploaderProxy first reads the error body. A 204, 403, 409, 413, 415 or 417 from a
     * non-proxy uploader falls through to the last branch and is marked erroneous with instantly
     * false.
     */
    private fun handleHttpException(ex: HttpException) {
        val code = ex.code()
        logger.logE("HttpException encountered during upload: $code", ex)

        when {
            code == 204 && uploader is UploaderProxy -> markUploaderErroneous(true)

            code == 401 -> {
                markUploaderPending()
                eventManager.pushEvent(InternalEvent.TokenExpiredEvent(true))
            }

            code == 402 -> {
                // Exceptions other than UnauthorizedException leave this method and upload, and
                // reach onError in subscribe. The return keeps the item from being marked pending
                // a second time.
                try {
                    userManager.reloadUserBlockingThrottle()
                } catch (ex: UnauthorizedException) {
                    logger.logE("Unauthorized received!", ex)
                    markUploaderPending()
                    eventManager.pushEvent(InternalEvent.TokenExpiredEvent(true))
                    return
                }
                markUploaderPending()
            }

            code == 403 && uploader is UploaderProxy -> {
                networkRepository.setProxyNotAvailable()
                markUploaderPending()
            }

            code == 404 -> {
                markUploaderPending()
            }

            code == 409 && uploader is UploaderProxy -> {
                markUploaderErroneous(true)
            }

            code in arrayOf(413, 417) && uploader is UploaderProxy -> {
                /**
                 * 417 - Represents the error status code 417, indicating that the expectation given in an Expect request-header field could not be met by this server.
                 * 413 - REQUEST ENTITY TOO LARGE
                 */
                markUploaderErroneous(true)
            }

            code == 415 && uploader is UploaderProxy -> {
                markUploaderErroneous(true)
            }

            (code in arrayOf(
                422,
                400
            )) && uploader is UploaderOld -> databaseRepository.markUploaderPermanentlyErroneous(
                uploaderItem
            )

            code == 422 && uploader is UploaderProxy -> {
                // A missing response or error body yields an empty string. Only a body that parses
                // as WrongChecksumExceptionBody puts the item back to pending; any other outcome
                // marks it permanently erroneous.
                val errorBody = ex.response()?.errorBody()?.string() ?: ""
                val wrongChecksumError = WrongChecksumExceptionBody.fromJson(errorBody)
                if (wrongChecksumError != null) markUploaderPending()
                else databaseRepository.markUploaderPermanentlyErroneous(uploaderItem)
            }

            else -> markUploaderErroneous(false)
        }
    }

    private fun revertUploaderStatusToOriginal() {
        databaseRepository.revertStatusToOriginal(uploaderItem)
    }

    private fun markUploaderInterrupted() {
        databaseRepository.markUploaderInterrupted(uploaderItem)
    }

    /**
     * Passes the upload manager's current configuration along with the item. Callers use instantly
     * true for a modified file and for the proxy codes 204, 409, 413, 415 and 417, and false
     * elsewhere.
     */
    private fun markUploaderErroneous(instantly: Boolean) {
        databaseRepository.markUploaderErroneous(
            instantly,
            uploadManager.configuration,
            uploaderItem,
            logger
        )
    }

    private fun markUploaderPermanentlyErroneous() {
        databaseRepository.markUploaderPermanentlyErroneous(uploaderItem)
    }

    private fun markUploaderPending() {
        databaseRepository.markUploaderPending(uploaderItem)
    }
}
