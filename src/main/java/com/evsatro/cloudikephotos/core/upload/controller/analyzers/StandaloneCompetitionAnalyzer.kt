/*
 * Standalone side of the competition handshake with the app named by
 * PhotoManager.competitorPackageName. If the competitor is absent, start() publishes an empty list
 * and uploading may run. Otherwise start() registers a receiver and asks the competitor to stop
 * uploading. The subject then stays at COMPETITION_NOT_FINISHED until the competitor answers with
 * ACTION_COMPETITOR_STOPPED_UPLOAD. That answer clears the list. stop() unregisters the receiver
 * and resets the flag, so start() can run the handshake again.
 */
package com.evsatro.cloudikephotos.core.upload.controller.analyzers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.evsatro.cloudikephotos.core.utils.isPackageInstalled
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicBoolean

class StandaloneCompetitionAnalyzer(
    private val context: Context,
    private val logger: TargetLogger,
) : Analyzer {

    companion object {
        private const val CHIPS = "StandCompAnalyzer"
        /**
         * Reply action. IntegrationCompetitionAnalyzer sends it once its own uploading is blocked.
         */
        const val ACTION_COMPETITOR_STOPPED_UPLOAD = "com.evsatro.cloudikephotos.Competition.CompetitorStoppedUpload"
    }

    /**
     * Blocks uploading by default until start() decides or the competitor replies.
     */
    override val analyzedResultSubject =
        BehaviorSubject.createDefault<List<UploadStatus.Reason>>(listOf(UploadStatus.Reason.COMPETITION_NOT_FINISHED))
    private val isInitialized = AtomicBoolean(false)

    private val receiver = CompetitionBroadcastReceiver()

    @Synchronized
    override fun start() {
        // getAndSet marks the analyzer started before any work. Unlike the other analyzers, a
        // failure below still leaves the flag set.
        if (isInitialized.getAndSet(true)) {
            logger.logW("Analyzer already initialized!", CHIPS)
            return
        }
        logger.logI(
            "Start of analyzer initialization. Competing as Standalone.Another app package is ${PhotoManager.competitorPackageName}",
            CHIPS
        )

        if (isPackageInstalled(PhotoManager.competitorPackageName, context.packageManager)) {
            logger.logI("Integration app is installed, sending action to it to stop uploading. Competitor pkg: '${PhotoManager.competitorPackageName}'", CHIPS)
            // Registered before the request goes out, so a quick reply is not missed.
            context.registerReceiver(
                receiver, IntentFilter(ACTION_COMPETITOR_STOPPED_UPLOAD)
            )

            val intent = Intent(IntegrationCompetitionAnalyzer.ACTION_STOP_UPLOAD).apply {
                setPackage(PhotoManager.competitorPackageName)
            }
            // No timeout is applied here. If no reply arrives, the subject stays at
            // COMPETITION_NOT_FINISHED.
            context.sendBroadcast(intent)
        } else {
            logger.logI("There is no competitor installed, uploading allowed to run", CHIPS)
            // The receiver is not registered on this path, so a later stop() hits the logged
            // unregister error.
            analyzedResultSubject.onNext(listOf())
        }
    }

    @Synchronized
    override fun stop() {
        logger.logW("Stop analyzer!", CHIPS)
        try {
            context.unregisterReceiver(receiver)
        } catch (t: Throwable) {
            logger.logE(t.message ?: "Error while unregisterReceiver!", CHIPS)
        }
        isInitialized.set(false)
    }

    inner class CompetitionBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_COMPETITOR_STOPPED_UPLOAD -> {
                    val pkg = intent.`package`
                    logger.logI(
                        "Action CompetitorStoppedUpload received from Integration competitor (sent to package '$pkg')",
                        CHIPS
                    )

                    // Acts only on intents explicitly addressed to this app's package. A null or
                    // foreign target package is ignored.
                    val isMatchingPackage = when {
                        pkg == null -> {
                            logger.logE(
                                "Destination package id is null. Some app sent malformed intent. Ignoring...",
                                CHIPS
                            )
                            false
                        }
                        pkg == context.packageName -> {
                            logger.logI(
                                "Destination package id matches this app '${context.packageName}'. Proceeding...",
                                CHIPS
                            )
                            true
                        }
                        else -> {
                            logger.logW(
                                "Destination package id doesn't match this app '${context.packageName}'. Ignoring...",
                                CHIPS
                            )
                            false
                        }
                    }
                    if (!isMatchingPackage) return

                    // The competitor has confirmed it stopped, so an empty list lets uploading run
                    // here.
                    analyzedResultSubject.onNext(listOf())
                }
            }
        }
    }

}
