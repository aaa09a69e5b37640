/*
 * Schedules WorkManager upload workers for either the forced or the ordinary queue while keeping
 * their count at or below maxWorkerNumber. start subscribes to pending media counts combined with
 * upload-completed events, and each emission calls runNewWorker, which enqueues at most one
 * worker. uploaderWorkerCounter is shared with the workers, and their decrements free slots for
 * later events to fill. stop disposes the subscription, cancels this launcher's tagged work and
 * zeroes the counter.
 */
package com.evsatro.cloudikephotos.core.upload.launcher

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.workDataOf
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepository
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class UploaderLauncherImpl(
    private val isForced: Boolean,
    private val maxWorkerNumber: Int,
    private val eventManager: EventManager,
    private val uploaderWorkerCounter: AtomicInteger,
    private val databaseRepository: UploadDatabaseRepository,
    private val logger: TargetLogger,
) : UploaderLauncher {

    companion object {
        private const val CHIPS_PREFIX = "Uploader Launcher"
        /**
         * Shared by every launcher instance and never reset by stop, so work numbers keep rising
         * across forced and ordinary launchers within the process.
         */
        private val totalWorkerCounter = AtomicInteger(0)
        private val lastWorkerId = AtomicLong(0)

        /**
         * Returns the current time in milliseconds, or last plus one when the clock has not moved
         * past it, so ids stay strictly increasing: last 1000 at time 1000 gives 1001, while at
         * time 1500 it gives 1500. A failed compareAndSet means another thread moved lastWorkerId,
         * so the loop rereads and retries.
         */
        private fun nextWorkerId(): String {
            while (true) {
                val last = lastWorkerId.get()
                val next = maxOf(System.currentTimeMillis(), last + 1)
                if (lastWorkerId.compareAndSet(last, next)) return next.toString()
            }
        }

        const val UPLOAD_WORK_TAG = "UPLOAD_WORK_TAG"
    }

    private var disposable: Disposable? = null
    private val chips: String = "$CHIPS_PREFIX${if (isForced) " Forced" else ""}"

    /**
     * Either "UPLOAD_WORK_TAGtrue" or "UPLOAD_WORK_TAGfalse", so stop cancels only work queued by
     * a launcher with the same isForced flag.
     */
    private val uploadTag = "$UPLOAD_WORK_TAG$isForced"

    private fun buildWorkRequest(
        isForced: Boolean,
        workNumber: Int,
        workerId: String,
    ): OneTimeWorkRequest {
        val workerRequest =
            OneTimeWorkRequest.Builder(UploaderWorker::class.java)
                .addTag(uploadTag)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(
                    workDataOf(
                        UploaderWorker.WORK_NUMBER to workNumber,
                        UploaderWorker.UPLOAD_IS_FORCED to isForced,
                        UploaderWorker.WORKER_ID to workerId
                    )
                ).apply {
                    // Asks for expedited execution and falls back to regular work when the
                    // expedited quota is used up, instead of rejecting the request.
                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }

        return workerRequest.build()
    }

    private fun runNewWorker(enqueueForCount: Int) {
        try {
            logger.logV("Trying to start a new worker", chips)
            if (uploaderWorkerCounter.get() >= maxWorkerNumber) {
                logger.logW(
                    "The number of workers has reached the limit. " +
                            "Worker count - [${uploaderWorkerCounter.get()}/$maxWorkerNumber]", chips
                )
                return
            }
            if (uploaderWorkerCounter.get() < maxWorkerNumber && enqueueForCount > 0) {
                // Reserves a slot first, then rolls back if it overshot: with max 3 and count 2,
                // two racing callers can both pass the check above and raise the count to 3 and 4,
                // and the one that saw 4 decrements back to 3 and returns.
                if (uploaderWorkerCounter.incrementAndGet() > maxWorkerNumber) {
                    uploaderWorkerCounter.decrementAndGet()
                    logger.logW(
                        "The number of workers has reached the limit. " +
                                "Worker count - [${uploaderWorkerCounter.get()}/$maxWorkerNumber]", chips
                    )
                    return
                }
                // A millisecond timestamp, bumped to stay unique, doubles as the unique work name;
                // with KEEP, an already queued name keeps its existing work.
                val workerId = nextWorkerId()
                PhotoManager.workManager
                    .enqueueUniqueWork(
                        /* uniqueWorkName = */ workerId,
                        /* existingWorkPolicy = */ ExistingWorkPolicy.KEEP,
                        /* work = */
                        buildWorkRequest(
                            isForced = isForced,
                            workNumber = totalWorkerCounter.incrementAndGet(),
                            workerId = workerId
                        )
                    )
                eventManager.pushEvent(InternalEvent.UploaderWorkerAddedEvent)
                logger.logV(
                    "New worker started. " +
                            "Worker count - [${uploaderWorkerCounter.get()}/$maxWorkerNumber]", chips
                )
            } else {
                logger.logW(
                    "Failed to start worker. " +
                            "There are no files to upload. " +
                            "Worker count - [${uploaderWorkerCounter.get()}/$maxWorkerNumber]", chips
                )
            }
        } catch (t: Throwable) {
            logger.logE("Error when trying to start worker", t, chips)
        }
    }

    @Synchronized
    override fun start() {
        // A second start keeps the existing subscription and just tries one more worker, using a
        // one-time query of the uploading count.
        if (disposable != null) {
            logger.logW("Trying to start uploader. Uploader already started!", chips)
            runNewWorker(databaseRepository.getUploadingMediaCount(isForced))

            return
        }
        logger.logI("Start upload.", chips)
        // combineLatest emits only once both sources have emitted, then again on every new media
        // count and every upload-completed event, always passing the latest count, so each
        // emission can add one worker.
        disposable = Observable.combineLatest(
            databaseRepository.createMediaCountForUploadObservable(isForced),
            eventManager.getUploadCompletedEventObservable()
        ) { mediaCount, _ ->
            mediaCount
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { logger.logE("Error while observing", it, chips) },
                onNext = { enqueueForCount -> runNewWorker(enqueueForCount) }
            )

        // An immediate attempt, so a worker can start before the combined stream produces its
        // first value.
        runNewWorker(databaseRepository.getUploadingMediaCount(isForced))
    }

    @Synchronized
    override fun stop() {
        logger.logI("Stop upload", chips)
        disposable?.dispose()
        disposable = null
        PhotoManager.workManager.cancelAllWorkByTag(uploadTag)
        // Zeroed so that the next start begins with every slot free.
        uploaderWorkerCounter.set(0)
    }

}
