/*
 * Subscribes once to media events from MediaEventOnSubs and reloads local timeline data on each
 * event, but only while the client app has flagged that it started the scan. start and stop are
 * synchronized and guarded by isInitialized, so repeated start calls create one subscription. stop
 * and onLoggingOut both clear the flag, so after either one the client must call
 * onScanInitiatedByClientApp again before events trigger reloads.
 */
package com.evsatro.cloudikephotos.core.timeline

import android.content.Context
import com.evsatro.cloudikephotos.core.utils.MediaEventOnSubs
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.operators.observable.ObservableCreate
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Class responsible for starting and stopping media file system monitoring
 * (via [MediaEventOnSubs]).
 *
 * Instances of this class keep track of the scan initiation, so that media events only
 * trigger a local reload when the scan is initiated by the client application.
 */
class ScanController(
    private val context: Context,
    private val timeline: Timeline,
    private val logger: LoggerWrapper
) {
    companion object {
        private const val TAG = "ScanController"
    }

    /**
     * Volatile because the flag is written by the public methods but read inside onNext, which may
     * run on a different thread.
     */
    @Volatile
    private var scanInitiatedByClientApp: Boolean = false

    private val isInitialized = AtomicBoolean(false)
    private val disposable = CompositeDisposable()

    fun onLoggingOut() {
        scanInitiatedByClientApp = false
        logger.logI(TAG, "Scan controller de-activated")
    }

    fun onScanInitiatedByClientApp() {
        scanInitiatedByClientApp = true
        logger.logI(TAG, "Scan controller activated")
    }

    @Synchronized
    fun start() {
        // A second start without a stop returns here, so one media event never causes two reloads.
        if (isInitialized.get()) {
            logger.logW(TAG, "Controller already initialized!")
            return
        }
        logger.logI(TAG, "Start of controller initialization.")
        // Errors are only logged. After onError the stream ends, so no more events arrive, and
        // start stays a no-op until stop resets isInitialized.
        disposable += ObservableCreate(MediaEventOnSubs(context)).subscribeBy(
            onError = { err ->
                logger.logE(TAG, "Error received from MediaEventOnSubs", err)
            },
            onNext = {
                if (scanInitiatedByClientApp) {
                    timeline.reloadLocal()
                } else {
                    logger.logV(
                        TAG,
                        "Media event received but scan was not initiated by the client app"
                    )
                }
            }
        )
        // Set only after subscribing and under the method lock, so a concurrent start waits and
        // then sees true.
        isInitialized.set(true)
    }

    @Synchronized
    fun stop() {
        logger.logW(TAG, "Stop controller!")
        // clear disposes the subscription but leaves the CompositeDisposable usable, so a later
        // start can add a new one.
        disposable.clear()
        scanInitiatedByClientApp = false
        isInitialized.set(false)
    }
}
