/*
 * Finds the next media item to upload and emits it once as an UploaderItem through an RxJava
 * Single. subscribe loops: getMetaForUpload picks a queued record by policy or forced mode,
 * isValid checks the retry time and the storage quota, and createUploadItem rehashes the local
 * file with SHA1 and syncs checksum, size and modification time into the database. A rejected
 * record has its status reverted and the loop picks again. lastRetryAt and uploadRetryDisposable
 * are shared state, locked on lastRetryAt, and keep at most one retry timer, which pushes
 * RetryTimeoutExpiredEvent. Anything thrown inside subscribe unregisters the policy and fails the
 * Single.
 */
package com.evsatro.cloudikephotos.core.upload.operations

import android.content.ContentUris
import android.content.Context
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity.UploadStatus
import com.evsatro.cloudikephotos.core.data.internaldto.UploaderMetaWithPreviousStatusDto
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.upload.data.ChecksumCalculationCancelledException
import com.evsatro.cloudikephotos.core.upload.data.FatalAccessError
import com.evsatro.cloudikephotos.core.upload.data.LoadFileException
import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem
import com.evsatro.cloudikephotos.core.upload.policy.UploadPolicyProvider
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepository
import com.evsatro.cloudikephotos.core.user.UserManager
import com.evsatro.cloudikephotos.core.utils.BarredFile
import com.evsatro.cloudikephotos.core.utils.CryptoUtil
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.disposables.Disposable
import io.reactivex.internal.operators.observable.ObservableTimer
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.io.InterruptedIOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * isForced switches record selection to the forced-upload query, which ignores policy. uploadId is
 * the key under which the policy is registered and unregistered. workerId is passed to every queue
 * query.
 */
class ProvideUploaderItemOperation(
    private val isForced: Boolean,
    private val uploadId: String,
    private val workerId: String,
    private val context: Context,
    private val eventManager: EventManager,
    private val policyProvider: UploadPolicyProvider,
    private val userManager: UserManager,
    private val databaseRepository: UploadDatabaseRepository,
    private val logger: TargetLogger,
) : SingleOnSubscribe<UploaderItem> {

    companion object {
        /**
         * Tag passed to most log calls in this class.
         */
        private const val CHIPS = "UploaderItemProvider"
        /**
         * Bytes read per call while hashing, so memory stays fixed whatever the file size.
         */
        private const val CHECKSUM_BUFFER_SIZE = 32768
    }

    /**
     * Epoch milliseconds of the pending retry trigger. 0 means no trigger is pending.
     */
    private val lastRetryAt = AtomicLong(0)
    /**
     * Timer subscription for the pending trigger. It is disposed when an earlier trigger replaces
     * it.
     */
    private var uploadRetryDisposable: Disposable? = null

    //region Read checksum

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun calculateDigestOfFile(
        attr: PhotoAttrEntity,
        localFile: LocalFileEntity,
        logger: TargetLogger,
    ): ByteArray {
        val mediaId = localFile.localId
        // The attribute's media type string picks the content collection. An unknown type throws
        // FatalAccessError, which is not an IOException, so createUploadItem's catches do not
        // handle it.
        val mediaContainer = LocalMediaTypeContainer.fromEntityMediaTypeStr(attr.mediaType)
            ?: throw FatalAccessError("Can't get Uri for file")
        // Builds the content URI from the collection URI plus the local media id, so the file is
        // read through the content resolver rather than by path.
        val uri = ContentUris.withAppendedId(mediaContainer.mediaUri, mediaId)

        val digest = CryptoUtil.createMessageDigester("SHA1")
        val buf = ByteArray(CHECKSUM_BUFFER_SIZE)

        // A null stream becomes a LoadFileException. use closes the stream on success and on
        // failure.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            var totalLen = 0L
            // Reads until read returns -1. A 70000-byte file reads 32768, 32768 and 4464 bytes,
            // then stops.
            while (true) {
                val len = inputStream.read(buf)
                if (len < 0) break
                totalLen += len
                digest.update(buf, 0, len)
            }
            logger.logV("Total bytes read during checksum calculation $totalLen of entity $localFile")
        } ?: throw LoadFileException(
            NullPointerException("Null input stream when calculating checksum for upload item $localFile")
        )
        // Returns raw digest bytes. The caller converts them to the checksum string.
        return digest.digest()
    }
    //endregion

    //region Util
    @Throws(ChecksumCalculationCancelledException::class, NoSuchAlgorithmException::class)
    private fun createUploadItem(
        uploaderMeta: UploaderMetaWithPreviousStatusDto,
        logger: TargetLogger,
    ): UploaderItem? {
        // Null after a pass where the file was missing or could not be read. Otherwise it holds
        // the freshly computed checksum.
        var checksum: String?
        logger.logV("Getting local file for uploader meta.")
        // The loop exits by break only when the file record is missing. A pass returns, or runs
        // again when the stored attribute checksum differs from the computed one.
        while (true) {
            val fileEntity = databaseRepository.getLocalFileById(uploaderMeta.meta.attribute.fileId)
            // Reset on each pass from the meta, so a PENDING demotion never carries over from an
            // earlier pass.
            var previousStatus = uploaderMeta.previousStatus
            // A missing file record goes to the permanent-error branch below the loop.
            if (fileEntity == null) {
                break
            }

            //check existence
            val file = BarredFile(fileEntity.path)
            // A zero-length file or a zero modification time counts as inaccessible, the same as a
            // missing file.
            if (file.length() > 0 && file.lastModified() > 0 && file.exists()) {
                // Cleared first, so a read failure leaves null for the comparison below.
                checksum = null
                try {
                    logger.logV("Calculating checksum for file", CHIPS)
                    val digest = calculateDigestOfFile(
                        attr = uploaderMeta.meta.attribute,
                        localFile = fileEntity,
                        logger = logger
                    )
                    checksum = CryptoUtil.digestToChecksum(digest)
                    logger.logV(
                        "Checksum calculated:\n" +
                                "   new - '$checksum'\n" +
                                "   old - `${uploaderMeta.meta.attribute.checksum}`",
                        CHIPS,
                    )
                    // A mismatch stores the new checksum and size; the recheck against the stored
                    // attribute below decides whether the item is used.
                    if (checksum != uploaderMeta.meta.attribute.checksum) {
                        logger.logW("Checksums are not same. Update checksum and size.", CHIPS)
                        // The new checksum goes into both the in-memory attribute and the
                        // database, so the recheck against curAttr can match.
                        uploaderMeta.meta.attribute.checksum = checksum
                        uploaderMeta.meta.attribute.size = file.length()
                        databaseRepository.updatePhotoAttribute(uploaderMeta.meta.attribute)
                        // An interrupted upload of changed content starts over as PENDING instead
                        // of resuming.
                        if (uploaderMeta.previousStatus == UploadStatus.INTERRUPTED) {
                            previousStatus = UploadStatus.PENDING
                        }
                    } else {
                        //checksum ok. check file.size
                        if (file.length() != uploaderMeta.meta.attribute.size) {
                            logger.logW(
                                "Check ara same. File size does not match with real file size! Just update file length.",
                                CHIPS,
                            )
                            uploaderMeta.meta.attribute.size = file.length()
                            databaseRepository.updatePhotoAttribute(uploaderMeta.meta.attribute)
                            //reset status from original
                            if (uploaderMeta.previousStatus == UploadStatus.INTERRUPTED) {
                                previousStatus = UploadStatus.PENDING
                            }
                        }
                    }
                    // Stores the file's real modification time in the record when they differ.
                    if (fileEntity.modifiedAt != file.lastModified()) {
                        logger.logW(
                            "Local file modifiedAt field does not match with real file modification time. Fixing it!",
                            CHIPS,
                        )
                        fileEntity.modifiedAt = file.lastModified()
                        databaseRepository.updateLocalFileEntity(fileEntity)
                    }
                } catch (ex: InterruptedIOException) {
                    logger.logW("Interrupted during checksum calculation!", CHIPS)
                    throw ChecksumCalculationCancelledException()
                } catch (ex: IOException) {
                    // Any other read error deletes the file record and moves on to the recheck
                    // with a null checksum.
                    logger.logW("Error calculation checksum of local file (deleting)!", ex, CHIPS)
                    databaseRepository.deleteFileEntityAndReassignAttribute(fileEntity, logger)
                }
            } else {
                logger.logV("File can't be accessed. File $file", CHIPS)
                databaseRepository.deleteFileEntityAndReassignAttribute(fileEntity, logger)
                checksum = null
            }

            // Reloads from the database, because the steps above may have deleted or changed these
            // rows.
            val curPhoto = databaseRepository.getPhotoById(uploaderMeta.meta.photo.autoId)
            val curAttr =
                databaseRepository.getPhotoAttributeById(uploaderMeta.meta.attribute.autoId)
            //recheck can be already deleted during updating file entity
            if (curPhoto == null || curAttr == null) return null
            //exclude disabled buckets from uploading
            if (!curAttr.isBucketEnabled) return null

            //recheck, can be already uploaded during checksum calc with master file
            @Suppress("RedundantIf")
            if (curPhoto.backendId != null) {
                return null
            } else {
                // Succeeds only when the stored checksum equals the one just computed. With a null
                // checksum it passes only if the stored value is also null; otherwise the loop
                // runs again.
                if (curAttr.checksum == checksum) {
                    // If the in-memory checksum differs from the stored one, an interrupted status
                    // is also demoted to PENDING.
                    if (uploaderMeta.meta.attribute.checksum != curAttr.checksum) {
                        if (uploaderMeta.previousStatus == UploadStatus.INTERRUPTED) {
                            previousStatus = UploadStatus.PENDING
                        }
                    }
                    // upload!! requires the meta to carry an upload row. The item's originalStatus
                    // is the possibly demoted status.
                    return UploaderItem(
                        photo = uploaderMeta.meta.photo,
                        attribute = uploaderMeta.meta.attribute,
                        upload = uploaderMeta.meta.upload!!,
                        file = fileEntity,
                        originalStatus = previousStatus,
                    )
                }
            }
        }
        logger.logE(
            "Error: DB inconsistency detected. Photo-attr refers to file record which does not exist!. Set status to PERMANENT ERRONEOUS!"
        )
        // Marks the record as a permanent error and zeroes the retry count and time, so it is not
        // picked up for retry.
        databaseRepository.updateStatusAndRetryCounter(
            photoAutoId = uploaderMeta.meta.photo.autoId,
            uploadAutoId = uploaderMeta.meta.upload!!.autoId,
            status = UploadStatus.PERMANENT_ERROR,
            retryCount = 0,
            retryTime = 0,
            logger = logger,
        )
        return null
    }

    private fun getMetaForUpload(policy: UploadPolicyProvider.Policy): UploaderMetaWithPreviousStatusDto? {
        // Forced mode passes only the size limit and worker id.
        return if (isForced) {
            databaseRepository.getNextMetaWithStatusForForceUpload(
                sizeLimit = getRemainingStorageSize(),
                workerId = workerId,
            )
        } else {
            when (policy) {
                UploadPolicyProvider.Policy.PHOTOS_ONLY -> {
                    val mediaTypes = listOf(PhotoAttrEntity.MediaType.PHOTO.name)
                    databaseRepository.getNextMetaWithStatusForUpload(
                        mediaTypes = mediaTypes,
                        sizeLimit = getRemainingStorageSize(),
                        workerId = workerId,
                    )
                }
                // Videos are queried only when no photo fits. Each query reloads the remaining
                // quota.
                UploadPolicyProvider.Policy.PHOTOS_THEN_VIDEOS -> {
                    val photoTypes = listOf(PhotoAttrEntity.MediaType.PHOTO.name)
                    val videoTypes = listOf(PhotoAttrEntity.MediaType.VIDEO.name)
                    databaseRepository.getNextMetaWithStatusForUpload(
                        mediaTypes = photoTypes,
                        sizeLimit = getRemainingStorageSize(),
                        workerId = workerId,
                    )
                        ?: databaseRepository.getNextMetaWithStatusForUpload(
                            mediaTypes = videoTypes,
                            sizeLimit = getRemainingStorageSize(),
                            workerId = workerId,
                        )
                }
                UploadPolicyProvider.Policy.ALL_MEDIA -> {
                    val mediaTypes = listOf(
                        PhotoAttrEntity.MediaType.PHOTO.name,
                        PhotoAttrEntity.MediaType.VIDEO.name,
                    )
                    databaseRepository.getNextMetaWithStatusForUpload(
                        mediaTypes = mediaTypes,
                        sizeLimit = getRemainingStorageSize(),
                        workerId = workerId,
                    )
                }
            }
        }
    }

    /**
     * The reload is throttled and blocks. The result is quota minus used: a quota of 10000 with
     * 9500 used leaves 500, and usage above the quota gives a negative value.
     */
    private fun getRemainingStorageSize(): Long {
        userManager.reloadUserBlockingThrottle()
        val userItem = userManager.getUserInfoFromCache()
        return userItem.quotaSize - userItem.storageSize
    }

    @Throws(UnauthorizedException::class)
    private fun isValid(
        uploaderMeta: UploaderMetaWithPreviousStatusDto,
        logger: TargetLogger,
    ): Boolean {
        // An errored record whose retry time is still ahead gets a timer, has its status reverted
        // and is skipped. If the retry time has passed, the checks continue.
        if (uploaderMeta.previousStatus == UploadStatus.ERROR) {
            if (setRetryTriggerAt(uploaderMeta.meta.upload!!.nextRetryAt, logger)) {
                databaseRepository.revertStatusToOriginal(uploaderMeta)
                logger.logV(
                    "Erroneous photos. Set time trigger for retry. Photo status reverted to ${uploaderMeta.previousStatus} without changing retry count.",
                    CHIPS,
                )
                return false
            }
        }

        // Check that user has enough free storage
        val remainingStorageSize = getRemainingStorageSize()

        // First check uses the size from getRemainingStorageSize. Only on failure is the user
        // reloaded and checked again.
        if (uploaderMeta.meta.attribute.size > remainingStorageSize) {
            logger.logV(
                "The photos in the queue larger than current storage remaining size." +
                        "Update remaining storage size info." +
                        "Photo status reverted to ${uploaderMeta.previousStatus} without changing retry count.",
                CHIPS,
            )
            val userItem = try {
                userManager.reloadUserBlockingThrottle()
                userManager.getUserInfoFromCache()
            } catch (ex: UnauthorizedException) {
                logger.logE(
                    "Unauthorized access wire refreshing remaining storage size." +
                            " Revert photo to original status",
                    ex,
                    CHIPS
                )
                databaseRepository.revertStatusToOriginal(uploaderMeta)
                throw ex
            }

            // Still too large after the reload: the status is reverted and the record rejected.
            if (uploaderMeta.meta.attribute.size > userItem.quotaSize - userItem.storageSize) {
                logger.logV(
                    "The remaining space is still less than the media in the queue." +
                            " Revert photo to original status",
                    CHIPS
                )
                databaseRepository.revertStatusToOriginal(uploaderMeta)
                return false
            }
        }
        return true
    }

    private fun setRetryTriggerAt(nextRetryAtParam: Long, logger: TargetLogger): Boolean {
        // Shares this lock with the timer callback, so replacing and clearing the trigger cannot
        // interleave.
        synchronized(lastRetryAt) {
            val now = System.currentTimeMillis()
            // A time now or already past sets no timer and returns false, so the caller goes on to
            // upload.
            if (nextRetryAtParam <= now) {
                logger.logV("Timestamp $nextRetryAtParam is less or equal to current time $now")
                return false
            }
            // An earlier or equal pending trigger is kept. With a pending trigger at 1000, a
            // request for 1500 is dropped and one for 800 replaces it.
            if (lastRetryAt.get() != 0L && nextRetryAtParam >= lastRetryAt.get()) {
                logger.logV("Retry trigger already set to $lastRetryAt. New timestamp is $nextRetryAtParam which is greater or equal to current one. Discarding.")
                return true
            }
            lastRetryAt.set(nextRetryAtParam)
            // Cancels the later timer so only one trigger stays pending.
            uploadRetryDisposable?.dispose()
            val delay = nextRetryAtParam - now
            uploadRetryDisposable =
                ObservableTimer(Math.max(delay, 0L), TimeUnit.MILLISECONDS, Schedulers.computation()).subscribe {
                    logger.logV(
                        "Upload trigger is pushing the upload (was set to $lastRetryAt)",
                    )
                    synchronized(lastRetryAt) {
                        // Clears the slot only if it still holds this timestamp, so a newer
                        // trigger set meanwhile stays in place.
                        lastRetryAt.compareAndSet(nextRetryAtParam, 0L)
                    }
                    // Notifies listeners that a retry time has passed.
                    eventManager.pushEvent(InternalEvent.RetryTimeoutExpiredEvent)
                }
            logger.logV("Upload trigger set to $nextRetryAtParam (delay is $delay)")
            return true
        }
    }
    //endregion

    override fun subscribe(emitter: SingleEmitter<UploaderItem>) {
        try {
            // Registers this upload id and reads the current policy once. Every pass of the loop
            // uses that policy.
            val policy = policyProvider.registerAndGetPolicy(uploadId)
            while (true) {
                // When no record is found, the !! throws, and the catch fails the Single.
                val uploaderMeta = getMetaForUpload(policy)!!

                // The status is reverted again here after isValid returns false, then the next
                // record is fetched.
                if (!isValid(uploaderMeta, logger)) {
                    databaseRepository.revertStatusToOriginal(uploaderMeta)
                    continue
                }
                val item = createUploadItem(uploaderMeta, logger)
                if (item == null) {
                    // The status is reverted when no item could be built, then the next record is
                    // fetched.
                    databaseRepository.revertStatusToOriginal(uploaderMeta)
                    continue
                }
                // Emits exactly one item. The policy registration stays in place on success.
                emitter.onSuccess(item)
                break
            }
        } catch (t: Throwable) {
            // Unregisters before signalling the error to the subscriber.
            policyProvider.unregisterPolicy(uploadId)
            emitter.onError(t)
        }
    }
}
