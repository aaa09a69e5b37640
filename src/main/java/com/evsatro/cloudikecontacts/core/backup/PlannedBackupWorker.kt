/*
 * Runs the planned backup that PlannedBackupProcessor enqueues. It first checks that
 * ContactManager is initialized and prepared, the roaming rule and the competition status. It then
 * starts a backup and blocks its background thread until the backup processor reports success,
 * failure or cancellation. A one-count latch joins the RxJava callbacks to the blocking doWork,
 * and onStopped asks the backup processor to cancel.
 */
package com.evsatro.cloudikecontacts.core.backup

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.BackupProcessor.BackupState
import com.evsatro.cloudikecontacts.core.competition.CompetitionStatus
import com.evsatro.cloudikecontacts.util.isInRoaming
import com.evsatro.cloudikelog.Logger
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.CountDownLatch

class PlannedBackupWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "CnPlannedBackupWrk"
    }

    /**
     * With a count of one, the first terminal event releases doWork and any later countDown calls
     * have no effect.
     */
    private val latch: CountDownLatch = CountDownLatch(1)
    private val disposable = CompositeDisposable()

    private fun onBackupStateChanged(state: BackupState?) {
        when (state) {
            is BackupState.None -> {}
            is BackupState.Processing -> {}
            is BackupState.Failed -> latch.countDown()
            is BackupState.Succeeded -> latch.countDown()
            null -> {}
        }
    }

    private fun onBackupCancelled(unit: Unit) {
        Logger.main().i(TAG, "backup cancelled")
        latch.countDown()
    }

    override fun doWork(): Result {
        Logger.main().i(TAG, "started")
        if (!ContactManager.isInitialized) {
            Logger.main().w(TAG, "ContactManager instance not initialized. Worker exits.")
            // Readiness and roaming checks end with failure, while a denied competition below ends
            // with success.
            return Result.failure()
        }
        if (!ContactManager.isPreparedToWork) {
            Logger.main().w(TAG, "ContactManager instance not prepared. Worker exits.")
            return Result.failure()
        }
        if (!ContactManager.allowNetworkUsageInRoaming && isInRoaming()) {
            Logger.main().w(TAG, "break, device in roaming!")
            return Result.failure()
        }

        val status = ContactManager.competitionAnalyzer.competitionSubj.value
        if (status != CompetitionStatus.GRANTED) {
            Logger.main().i(TAG, "break, competition: $status")
            return Result.success()
        }

        // The subscriptions come after the start call, so a terminal state emitted before them is
        // seen only if the observable replays its latest value.
        ContactManager.backupProcessor.backupNow()

        disposable.add(ContactManager.backupProcessor.backupStateObservable.subscribe {
            onBackupStateChanged(it)
        })

        disposable.add(ContactManager.backupProcessor.backupCancelledSubj.subscribe {
            onBackupCancelled(it)
        })

        // Blocks until the backup succeeds, fails or is cancelled
        try {
            latch.await()
        } catch (e: InterruptedException) {
            // After an interruption the worker goes on to dispose the subscriptions and report
            // success.
            Logger.main().e(TAG, "worker interrupted", e)
        }

        disposable.dispose()
        Logger.main().i(TAG, "finished")
        // Success is returned whether the backup succeeded, failed or was cancelled.
        return Result.success()
    }

    override fun onStopped() {
        Logger.main().v(TAG, "onStopped")
        ContactManager.backupProcessor.cancelBackup()
        super.onStopped()
    }
}
