/*
 * Runs one upload per WorkManager job. createWork reads the forced flag, work number and worker id
 * written by UploaderLauncherImpl, picks the matching uploader and worker counter, and uploads the
 * next item. On success or upload failure it decrements that counter and pushes
 * UploadCompletedEvent, which lets the launcher fill the freed slot. Upload errors end as
 * Result.failure rather than as a stream error.
 */
package com.evsatro.cloudikephotos.core.upload.launcher

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.upload.notification.UploadNotificationManager
import com.evsatro.cloudikephotos.core.upload.uploader.Uploader
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLoggerImpl
import com.evsatro.cloudikephotos.core.workmanager.ChildWorkerFactory
import com.google.common.util.concurrent.ListenableFuture
import io.reactivex.CompletableSource
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicInteger

class UploaderWorker(
    private val context: Context,
    private val parameters: WorkerParameters,
    private val uploaderOrdinary: Uploader,
    private val uploaderForced: Uploader,
    private val uploaderWorkerCounter: AtomicInteger,
    private val forcedUploaderWorkerCounter: AtomicInteger,
    private val eventManager: EventManager,
    private val notificationManager: UploadNotificationManager,
) : RxWorker(context, parameters) {

    companion object {
        const val WORK_NUMBER = "WORK_NUMBER"
        const val UPLOAD_IS_FORCED = "IS_FORCED_PARAMETER_FLAG"
        const val WORKER_ID = "worker_id"
        private const val TAG = "UploaderWorker"

        /**
         * Ignores the throwable, so every error that reaches it becomes a plain Result.failure().
         */
        private fun failureResult(it: Throwable): Single<Result> =
            Single.just(Result.failure())

        /**
         * Frees the worker slot and reports the failure before the completion, so listeners see
         * UploadFailedEvent ahead of the UploadCompletedEvent that the launcher reacts to.
         */
        private fun onUploadError(
            uploaderCounter: AtomicInteger,
            worker: UploaderWorker,
            it: Throwable?
        ) {
            uploaderCounter.decrementAndGet()
            worker.eventManager.pushEvent(InternalEvent.UploadFailedEvent)
            worker.eventManager.pushEvent(InternalEvent.UploadCompletedEvent)
        }
    }

    override fun createWork(): Single<Result> {
        val isForced = inputData.getBoolean(UPLOAD_IS_FORCED, false)
        val workNumber = inputData.getInt(WORK_NUMBER, 0)
        // The id is required: if it is absent, the !! below throws NullPointerException from
        // createWork before any upload starts.
        val workerId = inputData.getString(WORKER_ID)
        val uploader = if (isForced) uploaderForced else uploaderOrdinary
         val uploaderCounter = if (isForced) forcedUploaderWorkerCounter else uploaderWorkerCounter
        // The logger label is the work number, with "-F" appended for forced work, for example
        // "7-F".
        return uploader.uploadNext(
            force = isForced,
            uploadId = workNumber.toString(),
            workerId = workerId!!,
            logger = TargetLoggerImpl(TAG, "$workNumber${if (isForced) "-F" else ""}")
        )
            .doOnError { onUploadError(uploaderCounter, this, it) }
            // Runs after a successful upload: releases the worker slot and reports the result
            .andThen(CompletableSource {
                uploaderCounter.decrementAndGet()
                eventManager.pushEvent(InternalEvent.UploadSucceedEvent)
                eventManager.pushEvent(InternalEvent.UploadCompletedEvent)
                it.onComplete()
            })
            .andThen(Single.just(Result.success()))
            .onErrorResumeNext { failureResult(it) }
    }

    /**
     * Keeps the upload chain's subscription on the io scheduler rather than on the RxWorker
     * default.
     */
    public override fun getBackgroundScheduler(): Scheduler = Schedulers.io()

    /**
     * Returns an already completed future holding the upload notification; WorkManager asks for it
     * when expedited work must run as a foreground service on older Android versions.
     */
    @SuppressLint("RestrictedApi")
    override fun getForegroundInfoAsync(): ListenableFuture<ForegroundInfo> = SettableFuture.create<ForegroundInfo>().also {
        it.set(notificationManager.getForegroundInfo())
    }

    /**
     * Every worker it creates receives the same two uploaders and the same two counter objects, so
     * decrements from all workers land on one shared count per queue.
     */
    class Factory(
        private val uploaderOrdinary: Uploader,
        private val uploaderForced: Uploader,
        private val uploaderWorkerCounter: AtomicInteger,
        private val forcedUploaderWorkerCounter: AtomicInteger,
        private val eventManager: EventManager,
        private val notificationManager: UploadNotificationManager,
    ) : ChildWorkerFactory {
        override fun create(appContext: Context, parameters: WorkerParameters): RxWorker =
            UploaderWorker(
                context = appContext,
                parameters = parameters,
                uploaderOrdinary = uploaderOrdinary,
                uploaderForced = uploaderForced,
                uploaderWorkerCounter = uploaderWorkerCounter,
                forcedUploaderWorkerCounter = forcedUploaderWorkerCounter,
                eventManager = eventManager,
                notificationManager = notificationManager,
            )
    }

}
