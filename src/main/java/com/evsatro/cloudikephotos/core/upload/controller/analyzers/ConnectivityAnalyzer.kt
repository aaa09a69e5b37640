/*
 * Turns network state and upload settings into a list of reasons that block uploading. start()
 * initializes the network monitor and combines its shared stream with the configuration stream. It
 * recomputes the list whenever either stream emits and pushes it into analyzedResultSubject.
 * stop() clears that subscription so a later start() can subscribe again. The initialized flag,
 * checked inside synchronized methods, keeps repeated start() calls from adding duplicate
 * subscriptions.
 */
package com.evsatro.cloudikephotos.core.upload.controller.analyzers

import android.content.Context
import com.evsatro.cloudikephotos.core.upload.data.UploadConfiguration
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicBoolean

class ConnectivityAnalyzer(
    private val context: Context,
    private val uploadConfigurationObservable: Observable<UploadConfiguration>,
    private val logger: TargetLogger,
) : Analyzer {

    companion object {
        private const val CHIPS = "ConnectAnalyzer"
    }

    /**
     * Created without a default, so subscribers get nothing until both source streams have emitted
     * at least once.
     */
    override val analyzedResultSubject = BehaviorSubject.create<List<UploadStatus.Reason>>()
    private val isInitialized = AtomicBoolean(false)
    private val disposable = CompositeDisposable()

    @Synchronized
    override fun start() {
        if (isInitialized.get()) {
            logger.logW("Analyzer already initialized!", CHIPS)
            return
        }
        logger.logI("Start of analyzer initialization.", CHIPS)

        NetworkMonitor.init(context)

        // combineLatest emits only after each source has produced a value, then again on every
        // later emission from either source.
        disposable += Observable.combineLatest(
            NetworkMonitor.sharedObservable,
            uploadConfigurationObservable
        ) { networkState, uploadConfig ->
            val reasonList = mutableListOf<UploadStatus.Reason>()

            // Example: on mobile data while roaming, with 3G upload on and roaming upload off, the
            // list is [CONNECTION_ROAMING]. On Wi-Fi it is empty, and with no connection it is
            // [NO_CONNECTION].
            if (networkState.connected) {
                if (!networkState.wifi) {
                    if (!uploadConfig.is3gUploadEnabled) {
                        reasonList.add(UploadStatus.Reason.NO_CONNECTION_WIFI)
                    } else {
                        if (networkState.roaming && !uploadConfig.isRoamingUploadEnabled) {
                            reasonList.add(UploadStatus.Reason.CONNECTION_ROAMING)
                        }
                    }
                }
            } else {
                reasonList.add(UploadStatus.Reason.NO_CONNECTION)
            }
            logger.logV("Reason list: $reasonList", CHIPS)
            reasonList
        }.subscribeBy(
            onError = { logger.logE("Error occurred in one of condition observables", it, CHIPS) },
            onNext = { analyzedResultSubject.onNext(it) }
        )
        // An error ends the combined stream and is only logged, so the subject keeps its last
        // list.
        isInitialized.set(true)
    }

    @Synchronized
    override fun stop() {
        logger.logW("Stop analyzer!", CHIPS)
        // clear() disposes the subscription but leaves the container reusable, which a following
        // start() needs.
        disposable.clear()
        isInitialized.set(false)
    }
}
