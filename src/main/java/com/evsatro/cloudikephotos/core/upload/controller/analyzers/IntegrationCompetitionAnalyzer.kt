/*
 * Decides whether this app may upload when a competing app, named by
 * PhotoManager.competitorPackageName, may also be installed. start() publishes
 * ANOTHER_APP_INSTALLED if the competitor is present and an empty list otherwise. It then
 * registers two receivers. PackageRemovedReceiver clears the block when the competitor is
 * uninstalled. CompetitionBroadcastReceiver handles a stop request from the competitor: it blocks
 * uploading, then replies with ACTION_COMPETITOR_STOPPED_UPLOAD, either at once or after a
 * 10-second SleepTask if uploading may have been running. Until start() runs, subscribers see
 * COMPETITION_NOT_FINISHED.
 */
package com.evsatro.cloudikephotos.core.upload.controller.analyzers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.evsatro.cloudikephotos.core.utils.isPackageInstalled
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicBoolean

class IntegrationCompetitionAnalyzer(
    private val context: Context,
    private val logger: TargetLogger,
) : Analyzer {

    companion object {
        private const val CHIPS = "IntegrationAnalyzer"
        /**
         * Action this class listens for. StandaloneCompetitionAnalyzer sends it to ask this app to
         * stop uploading.
         */
        const val ACTION_STOP_UPLOAD = "com.evsatro.cloudikephotos.Competition.StopUpload"
    }

    /**
     * Starts as COMPETITION_NOT_FINISHED, so uploading stays blocked until start() has checked for
     * the competitor.
     */
    override val analyzedResultSubject =
        BehaviorSubject.createDefault<List<UploadStatus.Reason>>(listOf(UploadStatus.Reason.COMPETITION_NOT_FINISHED))
    private val isInitialized = AtomicBoolean(false)

    private val competitionReceiver = CompetitionBroadcastReceiver()
    private val packageRemovedReceiver = PackageRemovedReceiver()

    @Synchronized
    override fun start() {
        if (isInitialized.get()) {
            logger.logW("Analyzer already initialized!", CHIPS)
            return
        }
        logger.logI("Start of analyzer initialization.", CHIPS)

        logger.logI("Competing as Integration", CHIPS)
        logger.logV("Another app package is ${PhotoManager.competitorPackageName}", CHIPS)

        // The initial decision is made only here. Later changes arrive only through the two
        // receivers registered below.
        if (isPackageInstalled(PhotoManager.competitorPackageName, context.packageManager)) {
            logger.logI("Standalone app is installed, turning off uploading. Competitor pkg: '${PhotoManager.competitorPackageName}'", CHIPS)
            analyzedResultSubject.onNext(listOf(UploadStatus.Reason.ANOTHER_APP_INSTALLED))
        } else {
            logger.logI("There is no competitor installed, uploading allowed to run. Setting up broadcast receiver. Competitor pkg: '${PhotoManager.competitorPackageName}'", CHIPS)
            analyzedResultSubject.onNext(listOf())
        }

        // Package-removal broadcasts carry a "package:" data URI, so the filter must declare that
        // scheme or it never matches.
        context.registerReceiver(
            packageRemovedReceiver, IntentFilter(Intent.ACTION_PACKAGE_REMOVED).apply {
                addDataScheme("package")
            }
        )
        context.registerReceiver(
            competitionReceiver, IntentFilter(ACTION_STOP_UPLOAD)
        )
        isInitialized.set(true)
    }

    @Synchronized
    override fun stop() {
        logger.logW("Stop analyzer!", CHIPS)
        // If start() was never called, unregisterReceiver throws. The error is logged and the flag
        // is still cleared.
        try {
            context.unregisterReceiver(packageRemovedReceiver)
            context.unregisterReceiver(competitionReceiver)
        } catch (t: Throwable) {
            logger.logE(t.message ?: "Error while unregisterReceiver!", CHIPS)
        }
        isInitialized.set(false)
    }

    /**
     * Addressed explicitly to the competitor's package, which StandaloneCompetitionAnalyzer checks
     * on receipt.
     */
    private fun sendUploadStoppedBroadcast() {
        logger.logV("Sending UploadStopped to the Standalone competitor", CHIPS)
        // Отправить триггер в другую версию приложения, что аплоад точно остановлен
        val intent = Intent(StandaloneCompetitionAnalyzer.ACTION_COMPETITOR_STOPPED_UPLOAD).apply {
            setPackage(PhotoManager.competitorPackageName)
        }
        context.sendBroadcast(intent)
    }

    inner class CompetitionBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_STOP_UPLOAD -> {
                    val pkg = intent.`package`
                    logger.logI(
                        "Action StopUpload received from Standalone competitor (sent to package '$pkg')",
                        CHIPS
                    )

                    // Only an intent explicitly addressed to this app's package is acted on. A
                    // null or different target package is ignored.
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

                    // Read before publishing the block, because the earlier list tells whether an
                    // upload may still be running.
                    val previousReasons = analyzedResultSubject.value
                    analyzedResultSubject.onNext(listOf(UploadStatus.Reason.ANOTHER_APP_INSTALLED))
                    // An empty previous list means uploading was allowed here, so the reply is
                    // delayed to give a running upload time to stop.
                    if (previousReasons.isNullOrEmpty()) {
                        // Если список не пустой, то либо аплоад ещё не стартовал в этом приложении, либо он уже завершился
                        logger.logV("Uploading might be in progress, let's start waiting task", CHIPS)
                        // goAsync() keeps the broadcast open after onReceive returns. SleepTask
                        // must call finish() on it.
                        SleepTask(goAsync()).execute()
                    } else {
                        logger.logV("Uploading is stopped already, send broadcast immediately", CHIPS)
                        sendUploadStoppedBroadcast()
                    }
                }
            }
        }
    }

    inner class PackageRemovedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_PACKAGE_REMOVED -> {
                    logger.logI("Action PackageRemoved received for '${intent.dataString}'", CHIPS)
                    // Example: for a competitor "a.b", only the data string "package:a.b" matches.
                    if (intent.dataString == "package:${PhotoManager.competitorPackageName}") {
                        // EXTRA_REPLACING is true during an update. In that case the block stays,
                        // because the competitor is still installed.
                        val replacing = intent.extras?.getBoolean(Intent.EXTRA_REPLACING, false) ?: false
                        if (!replacing) {
                            logger.logI("Standalone app was uninstalled. Allowing upload to run.", CHIPS)
                            analyzedResultSubject.onNext(listOf())
                        } else {
                            logger.logI("Standalone app was just updated", CHIPS)
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits on a background thread, then replies to the competitor and closes the pending
     * broadcast.
     */
    inner class SleepTask(
        private val pendingResult: BroadcastReceiver.PendingResult,
    ) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            // just take a short sleep of 10 seconds
            try {
                logger.logV("Sleeping for 10000 while auto-upload stopping", CHIPS)
                Thread.sleep(10000L)
            } catch (e: Exception) {
                // An interrupted sleep is only printed, and the reply is still sent in
                // onPostExecute.
                e.printStackTrace()
            }
            return null
        }

        /**
         * Runs after doInBackground. finish() comes last so the broadcast stays open until the
         * reply is sent.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            sendUploadStoppedBroadcast()
            pendingResult.finish()
        }
    }

}
