/*
 * Runs a background photo scan as an RxWorker. It first checks the network, the media permission,
 * PhotoManager readiness and the logout state. Only when all of them pass does it reload backend
 * data and then local data, and then set up triggered scans. If a notification provider is
 * reachable through the timeline, its notification is shown before the chain starts. doFinally
 * cancels it, so it goes away on success, on error and on disposal alike. The nested Factory
 * builds workers that share one Timeline and one logger.
 */
package com.evsatro.cloudikephotos.core.timeline.foreground

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.timeline.Timeline
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalScanOnSubs
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper
import com.evsatro.cloudikephotos.core.workmanager.ChildWorkerFactory
import io.reactivex.Single

class ScanWorker(
    private val context: Context,
    parameters: WorkerParameters,
    private val timeline: Timeline,
    private val logger: LoggerWrapper,
) : RxWorker(context, parameters) {
    companion object {
        private const val TAG = "ScanWorker"

        private const val CHANEL_NOTIFICATION_ID = "cloudikephotos_scan_chanel"
    }

    /**
     * Registers the low-importance channel the scan notification is posted on. The caller invokes
     * this only on API 26 and higher, because NotificationChannel does not exist below that level.
     */
    private fun createChannel(manager: NotificationManager) {
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel =
            NotificationChannel(CHANEL_NOTIFICATION_ID, "scan_notification", importance).apply {
                description = "description"
            }
        manager.createNotificationChannel(channel)
    }

    /**
     * The checks run at once when this is called, and the reload runs only when the returned
     * Single is subscribed. A throwable raised during the checks or while building the chain
     * becomes Result.failure(). Errors emitted later by the Single are not handled here.
     */
    override fun createWork(): Single<Result> {
        try {
            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            logger.logI(TAG, "Scan worker started")
            val networkState = NetworkMonitor.networkState
            logger.logV(TAG, "Network state: $networkState")
            val isPermissionGranted = LocalScanOnSubs.checkMediaStorePermissions(applicationContext)
            logger.logV(TAG, "Permission granted: $isPermissionGranted")
            val isPreparedToWork = PhotoManager.isPreparedToWork
            logger.logV(TAG, "Prepared to work: $isPreparedToWork")
            val isLoggingOut = PhotoManager.eventManager.currentEventSummary.logoutEvent.value
            logger.logV(TAG, "Logging out: $isLoggingOut")
            // All four conditions must hold. For example, being offline while the permission is
            // granted skips the reload but still reports success.
            return if (networkState.connected && isPermissionGranted && isPreparedToWork && !isLoggingOut) {
                // Stays null when the provider reference is empty or has been cleared, so
                // doFinally cancels only a notification that was actually posted.
                var notificationId: Int? = null
                timeline.scanNotificationProviderRef.get()?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel(manager)
                    notificationId = it.notificationId
                    manager.notify(it.notificationId, it.notification)
                }
                // The backend reload completes before the local reload starts, and
                // setupTriggeredScans runs only after both succeed. An error in either step skips
                // it and reaches the worker as an error.
                timeline.reloadBackend(false).andThen(timeline.reloadLocal()).andThen(
                    Single.create<Result> {
                        timeline.setupTriggeredScans()
                        it.onSuccess(Result.success())
                    }
                ).doFinally {
                    notificationId?.let { id -> manager.cancel(id) }
                }
            } else {
                logger.logI(TAG, "Scan worker finished")
                // Triggered scans are set up on this path too, so their setup does not depend on
                // the reload running.
                timeline.setupTriggeredScans()
                Single.just(Result.success())
            }
        } catch (ignore: Throwable) {
            return Single.just(Result.failure())
        }
    }

    /**
     * Builds each ScanWorker with the Timeline and logger it was given, plus the context and
     * parameters passed in per request.
     */
    class Factory(
        private val timeline: Timeline,
        private val logger: LoggerWrapper,
    ) : ChildWorkerFactory {
        override fun create(appContext: Context, parameters: WorkerParameters): RxWorker {
            return ScanWorker(appContext, parameters, timeline, logger)
        }
    }
}
