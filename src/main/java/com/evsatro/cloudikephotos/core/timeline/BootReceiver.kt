/*
 * Reacts to the boot-completed broadcast by reloading the timeline from the backend and then from
 * local media. It does this only when the logger works, the network is connected, media
 * permissions are granted, PhotoManager is prepared and no logout is in progress. Each condition
 * is read and logged before one combined check. The reload runs as a subscription, and its result
 * is only logged.
 */
package com.evsatro.cloudikephotos.core.timeline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalScanOnSubs
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.disposables.CompositeDisposable

class BootReceiver: BroadcastReceiver() {

    companion object {
        private const val TAG = "PhBootRecv"
    }

    /**
     * Holds the reload subscription started in onReceive.
     */
    private var disposable = CompositeDisposable()

    override fun onReceive(context: Context, intent: Intent) {
        // The first log call also tests whether Logger is usable. If it throws, the receiver
        // reports this through android.util.Log and stops, because every later step logs through
        // Logger.
        try {
            Logger.main().i(TAG, "onReceive started")
        } catch (e: Exception) {
            Log.e(TAG, "Evsatro logger not initialized. Exiting receiver.")
            return
        }

        // Any other action is logged as a warning and ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
            Logger.main().w(TAG, "Wrong action: ${intent.action}")
            return
        }

        // The application context is used for the permission check because the receiver's own
        // context is only valid during onReceive.
        val appContext = context.applicationContext

        val networkState = NetworkMonitor.networkState
        Logger.main().v(TAG, "Network state: $networkState")

        val permissionGranted = LocalScanOnSubs.checkMediaStorePermissions(appContext)
        Logger.main().v(TAG, "Permission granted: $permissionGranted")

        val isPreparedToWork = PhotoManager.isPreparedToWork
        Logger.main().v(TAG, "Prepared to work: $isPreparedToWork")

        // Reads the current logout flag directly, so a boot during a logout does not start a
        // reload.
        val isLoggingOut = PhotoManager.eventManager.currentEventSummary.logoutEvent.value
        Logger.main().v(TAG, "Logging out: $isLoggingOut")

        // All four conditions must hold; otherwise the receiver only logs that it finished.
        if (
            networkState.connected &&
            permissionGranted &&
            isPreparedToWork &&
            !isLoggingOut
        ) {
            // Keep the subscription in the receiver's disposable container
            disposable.add(
                PhotoManager.timeline.reloadBackend(false)
                    .andThen(PhotoManager.timeline.reloadLocal())
                    .subscribeBy(
                        onError = {
                            Logger.main().e(TAG, "Loading of backend and local failed", it)
                        },
                        onComplete = {
                            Logger.main().v(TAG, "Loading of backend and local is finished")
                        }
                    )
            )
        }

        // This is logged right after subscribing; whether the reload is done by then depends on
        // where reloadBackend and reloadLocal do their work.
        Logger.main().i(TAG, "onReceive finished")
    }

}
