/*
 * Derives the reasons uploading should wait (here only low battery) from live battery state and
 * the upload configuration. It publishes each list through a BehaviorSubject, which replays the
 * latest list to new subscribers. start subscribes once to the combined streams, and stop disposes
 * that subscription so start can run again.
 */
package com.evsatro.cloudikephotos.core.upload.controller.analyzers.battery

import android.content.Context
import com.evsatro.cloudikephotos.core.upload.controller.analyzers.Analyzer
import com.evsatro.cloudikephotos.core.upload.controller.analyzers.battery.BatteryStateOnSubs.BatteryStatus
import com.evsatro.cloudikephotos.core.upload.data.UploadConfiguration
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicBoolean

class BatteryAnalyzer(
    private val context: Context,
    private val uploadConfigurationObservable: Observable<UploadConfiguration>,
    private val logger: TargetLogger
) : Analyzer {

    companion object {
        private const val CHIPS = "BatteryAnalyzer"
    }

    /**
     * Set only after subscribing, so a second start logs a warning instead of subscribing twice.
     */
    private val isInitialized = AtomicBoolean(false)
    private val disposable = CompositeDisposable()

    override val analyzedResultSubject =
        BehaviorSubject.create<List<UploadStatus.Reason>>()

    @Synchronized
    override fun start() {
        if (isInitialized.get()) {
            logger.logW("Analyzer already initialized!", CHIPS)
            return
        }
        logger.logI("Start of analyzer initialization.", CHIPS)
        // combineLatest waits until battery and configuration have each emitted once, then
        // recomputes on every change. An error ends the chain with only a log line. The flag stays
        // set, so no further lists arrive until stop and then start are called.
        disposable += Observable.combineLatest(
            createBatteryStateObservable(),
            uploadConfigurationObservable,
            BiFunction(this::collectReasons)
        )
            .subscribeBy(
                onError = {
                    logger.logE(
                        "Error occurred in one of condition observables.", it, CHIPS
                    )
                },
                onNext = {
                    analyzedResultSubject.onNext(it)
                }
            )
        isInitialized.set(true)
    }

    @Synchronized
    override fun stop() {
        logger.logW("Stop analyzer!", CHIPS)
        // clear disposes the subscription, which runs the battery observable's cancellable, and
        // leaves the container usable for the next start.
        disposable.clear()
        isInitialized.set(false)
    }

    private fun createBatteryStateObservable(): Observable<BatteryStatus> {
        return Observable.create(BatteryStateOnSubs(context, logger))
    }

    private fun collectReasons(
        s: BatteryStatus,
        uploadConfiguration: UploadConfiguration
    ): List<UploadStatus.Reason> {
        val reasonList = ArrayList<UploadStatus.Reason>()

        // The level is a fraction, for example 15 of 100 gives 0.15. With minBatteryLevel 0.2 and
        // the device unplugged, this adds LOW_BATTERY, but charging never does.
        if (!s.isCharging && s.level < uploadConfiguration.minBatteryLevel) {
            reasonList.add(UploadStatus.Reason.LOW_BATTERY)
        }
        logger.logV("Reason list: $reasonList", CHIPS)
        return reasonList
    }
}
