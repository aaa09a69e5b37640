/*
 * Keeps one ongoing system notification in step with upload status. start subscribes to the upload
 * manager's status stream combined with the latest notification adapter, and on each change either
 * posts the adapter's rendering or cancels it. stop ends that subscription and removes the
 * notification. getForegroundInfo renders the current status once for WorkManager under the same
 * notification id, so later updates replace it. The adapter can be set before or after start.
 */
package com.evsatro.cloudikephotos.core.upload.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import com.evsatro.cloudikephotos.core.upload.UploadManager
import com.evsatro.cloudikephotos.core.upload.data.UploadNotificationAdapter
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.evsatro.cloudikephotos.core.utils.Optional
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicBoolean

class UploadNotificationManagerImpl(
    private val context: Context,
    private val uploadManager: UploadManager,
    private val logger: TargetLogger,
) : UploadNotificationManager {

    companion object {
        /**
         * Tag passed with every log line from this class.
         */
        private const val CHIPS = "Notification"
        private const val CHANEL_NOTIFICATION_ID = "cloudikephotos_notification"
        /**
         * Shared id for the foreground notification and every live update, so each post replaces
         * the previous one rather than stacking.
         */
        private const val SUMMARY_NOTIFICATION_ID = 10110
    }

    /**
     * Guards start against a second subscription; it is set only after the subscription is added,
     * and stop clears it.
     */
    private val isInitialized = AtomicBoolean(false)
    private val disposable = CompositeDisposable()
    /**
     * Falls back to the platform default icon when applicationInfo is null.
     */
    private val appIcon = context.applicationInfo?.icon ?: android.R.mipmap.sym_def_app_icon

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Seeded with an empty Optional so combineLatest can fire as soon as a status arrives; as a
     * BehaviorSubject it also hands the latest adapter to a later subscriber.
     */
    private val notificationAdapterSubject =
        BehaviorSubject.createDefault<Optional<UploadNotificationAdapter?>>(Optional(null))

    /**
     * Channels exist only from API 26; creating a channel whose id already exists does not
     * duplicate it, so every posting path calls this first.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANEL_NOTIFICATION_ID,
            "upload_notification",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "description"
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Fallback used when no adapter is set; it is marked ongoing so it stays visible while
     * uploading.
     */
    private fun createDefaultNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel()
        return NotificationCompat.Builder(context, CHANEL_NOTIFICATION_ID)
            .apply {
                setContentText("Uploading default message...")
                setSmallIcon(appIcon)
                setOngoing(true)
            }
            .build()
    }

    /**
     * Reads the current status synchronously and renders it with the current adapter, or uses the
     * default notification if none has been set.
     */
    override fun getForegroundInfo(): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel()
        val status = uploadManager.status
        val notificationAdapter = notificationAdapterSubject.value?.value
        val notification = notificationAdapter?.statusToNotification(status)
            ?: createDefaultNotification()
        return ForegroundInfo(SUMMARY_NOTIFICATION_ID, notification)
    }

    @Synchronized
    override fun setNotificationAdapter(adapter: UploadNotificationAdapter) {
        // The emission re-runs the combine function with the latest status, so once started the
        // visible notification switches to the new adapter at once.
        notificationAdapterSubject.onNext(Optional(adapter))
    }

    @Synchronized
    override fun start() {
        // Repeated start calls are logged and ignored rather than adding a second subscription.
        if (isInitialized.get()) {
            logger.logW("Manager already initialized!", CHIPS)
            return
        }
        logger.logI("Start of initialization.", CHIPS)

        // combineLatest waits until both sources have emitted, then runs on every emission of
        // either; both sources are moved to the io scheduler, so rendering and notify calls run
        // off the caller's thread.
        disposable.add(Observable.combineLatest(
            uploadManager.statusObservable.observeOn(Schedulers.io()),
            notificationAdapterSubject.observeOn(Schedulers.io()),
            BiFunction { status: UploadStatus, notificationAdapterOptional: Optional<UploadNotificationAdapter?> ->
            val notificationAdapter = notificationAdapterOptional.value
            // With no adapter yet, nothing is posted or cancelled.
            notificationAdapter?.let {
                notificationManager.apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel()
                    // Paused or finished uploads hide the notification; for example, a status with
                    // photosLeft 0 cancels it even when not paused.
                    if (status.status == UploadStatus.Status.PAUSED || status.photosLeft <= 0) {
                        cancel(SUMMARY_NOTIFICATION_ID)
                    } else {
                        notify(SUMMARY_NOTIFICATION_ID, it.statusToNotification(status))
                    }
                }
            }
            // The combined value is unused; the stream runs only for its side effects.
            Unit
        }).subscribe())

        isInitialized.set(true)
    }

    @Synchronized
    override fun stop() {
        logger.logW("Stop manager!", CHIPS)
        // clear rather than dispose keeps the composite usable, so start can subscribe again after
        // stop.
        disposable.clear()
        notificationManager.cancel(SUMMARY_NOTIFICATION_ID)
        // Reset last so that a later start is accepted.
        isInitialized.set(false)
    }
}
