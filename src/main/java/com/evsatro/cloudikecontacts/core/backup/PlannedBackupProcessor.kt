/*
 * Works out when the next automatic contact backup is due from the stored frequency and the start
 * time of the last backup. It publishes that time, or a competition-denied error, through a
 * BehaviorSubject. prepareToWork, scheduleNextBackup and checkNeedBackup each read the frequency
 * from ContactManager.prefs and stop when it is NONE. They also stop with an error when the
 * competition status is not GRANTED. scheduleNextBackup enqueues a one-time WorkManager request
 * for PlannedBackupWorker under a fixed unique name, while checkNeedBackup and a frequency change
 * can start a backup at once. Logout cancels the planned work and emits 0.
 */
package com.evsatro.cloudikecontacts.core.backup

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import com.evsatro.cloudikecontacts.core.CompetitionDeniedException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.competition.CompetitionStatus
import com.evsatro.cloudikelog.Logger
import io.reactivex.subjects.BehaviorSubject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class PlannedBackupProcessor {
    companion object {
        private const val TAG = "CnPlannedBackupProc"
        private const val PLANNED_BACKUP_WORK_NAME = "com.evsatro.cloudikecontacts.PlannedBackupWork"
    }

    /**
     * Each interval is in milliseconds, and that number is what prefs stores. MONTHLY is a fixed
     * 28 days, not a calendar month; DAILY is 86,400,000.
     */
    enum class BackupFrequency(val millis: Long) {
        NONE(0L),
        DAILY(millis = 1000L * 3600 * 24),
        WEEKLY(millis = 1000L * 3600 * 24 * 7),
        MONTHLY(millis = 1000L * 3600 * 24 * 28);

        companion object {
            @JvmStatic
            fun fromMillis(millis: Long): BackupFrequency {
                // Only an exact match is accepted, so any stored value other than the four
                // intervals throws from getBackupFrequency and from every method that calls it.
                return values().firstOrNull { it.millis == millis }
                    ?: throw RuntimeException("Undefined frequency: $millis")
            }
        }
    }

    /**
     * Starts at Date(0), so a new subscriber at once gets the latest date or error.
     */
    private val nextBackupDateSubj = BehaviorSubject.createDefault<NextBackupDate>(NextBackupDate.Date(0L))
    /**
     * Used only to build log text, in the default locale and time zone.
     */
    private val dateFormatter = SimpleDateFormat("dd.MM.yyyy, HH:mm:ss")

    val nextBackupTimeObservable get() = nextBackupDateSubj

    internal fun prepareToWork() {
        val backupFrequency = getBackupFrequency()
        if (backupFrequency == BackupFrequency.NONE) return

        val status = ContactManager.competitionAnalyzer.competitionSubj.value
        if (status != CompetitionStatus.GRANTED) {
            emitCompetitionDeniedError()
            return
        }

        val lastDate = ContactManager.prefs.lastBackupStartDate
        // With the last start at T and WEEKLY, atTime is T + 604,800,000. If that time is already
        // past, nothing is emitted and the subject keeps its previous value.
        val atTime = lastDate + backupFrequency.millis
        if (atTime > System.currentTimeMillis()) {
            emitNextBackupTime(atTime)
        }
    }

    private fun emitNextBackupTime(atTime: Long) {
        val date = if (atTime > 0) dateFormatter.format(Date(atTime)) else "0"
        Logger.main().i(TAG, "nextBackupDateChanged> $date")
        nextBackupDateSubj.onNext(NextBackupDate.Date(atTime))
    }

    private fun emitCompetitionDeniedError() {
        nextBackupDateSubj.onNext(NextBackupDate.Error(CompetitionDeniedException()))
    }

    internal fun scheduleNextBackup() {
        val backupFrequency = getBackupFrequency()
        if (backupFrequency == BackupFrequency.NONE) return

        val status = ContactManager.competitionAnalyzer.competitionSubj.value
        if (status != CompetitionStatus.GRANTED) {
            Logger.main().i(TAG, "scheduleNextBackup> break. Competition: $status")
            emitCompetitionDeniedError()
            return
        }

        val lastDate = ContactManager.prefs.lastBackupStartDate
        val atTime = lastDate + backupFrequency.millis

        // When scheduling is not allowed, the computed time is still published but no work is
        // enqueued.
        if (!ContactManager.canScheduleBackup) {
            emitNextBackupTime(atTime)
            return
        }

        cancelScheduledBackup()

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // This is negative when the due time has passed; for example, a last start eight days ago
        // with WEEKLY gives about minus one day.
        val initDelayMillis = atTime - System.currentTimeMillis()

        val request = OneTimeWorkRequest
            .Builder(PlannedBackupWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(initDelayMillis, TimeUnit.MILLISECONDS)
            .build()

        // A fixed name with REPLACE keeps at most one planned backup request pending.
        ContactManager.workManager.enqueueUniqueWork(
            PLANNED_BACKUP_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            listOf(request)
        )

        emitNextBackupTime(atTime)
        Logger.main().i(
            TAG,
            "scheduleNextBackup> frequency: $backupFrequency, atTime: ${dateFormatter.format(Date(atTime))}"
        )
    }

    fun checkNeedBackup() {
        val backupFrequency = getBackupFrequency()
        if (backupFrequency == BackupFrequency.NONE) return

        val status = ContactManager.competitionAnalyzer.competitionSubj.value
        if (status != CompetitionStatus.GRANTED) {
            Logger.main().i(TAG, "checkNeedBackup> break. Competition: $status")
            emitCompetitionDeniedError()
            return
        }

        val lastDate = ContactManager.prefs.lastBackupStartDate
        val forcedTime = lastDate + backupFrequency.millis
        // An overdue time starts a backup now instead of publishing a date in the past.
        if (forcedTime < System.currentTimeMillis()) {
            Logger.main().i(TAG, "checkNeedBackup> perform backup")
            ContactManager.backupProcessor.backupNow()
        } else {
            emitNextBackupTime(forcedTime)
        }
    }

    private fun cancelScheduledBackup() {
        if (!ContactManager.canScheduleBackup) return
        ContactManager.workManager.cancelUniqueWork(PLANNED_BACKUP_WORK_NAME)
    }

    fun setBackupFrequency(value: BackupFrequency) {
        val current = getBackupFrequency()
        if (value == current) return
        Logger.main().i(TAG, "backupFrequency changed: $current -> $value")
        // The new value is stored before reacting, because scheduleNextBackup reads the frequency
        // back from prefs.
        ContactManager.prefs.backupFrequency = value.millis
        backupFrequencyChanged(value)
    }

    fun getBackupFrequency(): BackupFrequency {
        return BackupFrequency.fromMillis(ContactManager.prefs.backupFrequency)
    }

    private fun backupFrequencyChanged(frequency: BackupFrequency) {
        // Turning backups off cancels pending work and emits 0, which emitNextBackupTime logs as
        // "0".
        if (frequency == BackupFrequency.NONE) {
            cancelScheduledBackup()
            emitNextBackupTime(0L)
        } else {
            val lastBackupStartDate = ContactManager.prefs.lastBackupStartDate
            // A stored start date of 0 or less is treated as no backup so far, so the first backup
            // starts at once.
            if (lastBackupStartDate > 0) {
                // Switching from WEEKLY to DAILY two days after the last start makes the backup
                // overdue, so it runs now.
                if (lastBackupStartDate + frequency.millis < System.currentTimeMillis()) {
                    Logger.main().i(TAG, "backupFrequencyChanged> force perform backup")
                    ContactManager.backupProcessor.backupNow()
                } else {
                    scheduleNextBackup()
                }
            } else {
                Logger.main().i(TAG, "backupFrequencyChanged> perform first backup")
                ContactManager.backupProcessor.backupNow()
            }
        }
    }

    /**
     * Values sent to subscribers: Date holds epoch milliseconds, where 0 means nothing is planned,
     * and Error carries the competition-denied exception.
     */
    sealed class NextBackupDate {
        data class Date(val value: Long) : NextBackupDate()
        data class Error(val throwable: Throwable) : NextBackupDate()
    }

    internal fun handleLogout() {
        Logger.main().i(TAG, "Logging out")
        cancelScheduledBackup()
        emitNextBackupTime(0L)
    }
}
