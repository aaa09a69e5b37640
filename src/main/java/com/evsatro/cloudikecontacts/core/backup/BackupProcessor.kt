/*
 * Owns the lifecycle of contacts backups and exposes their state as a stream. backupNow runs a
 * fresh BackupOnSubs on the io scheduler and relays its Processing, completion and error signals
 * into a BehaviorSubject, so a new observer immediately sees the latest state. cancelBackup
 * disposes the running task, which BackupOnSubs notices by polling disposal, and emits a separate
 * cancellation signal. The last backup date combines a locally recorded time with the remote
 * book's change date fetched by refreshLastBackupDate.
 */
package com.evsatro.cloudikecontacts.core.backup

import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.repositories.BooksRepository
import com.evsatro.cloudikecontacts.core.tools.DateTools
import com.evsatro.cloudikecontacts.rest.withRetry
import com.evsatro.cloudikecontacts.rest.dto.BookDto
import com.evsatro.cloudikecontacts.util.isNetworkConnected
import com.evsatro.cloudikelog.Logger
import io.reactivex.internal.operators.observable.ObservableCreate
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import java.net.UnknownHostException
import kotlin.math.max
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class BackupProcessor {

    /**
     * Emits once per cancellation of a live task, never for a backup that has already ended.
     */
    internal val backupCancelledSubj = PublishSubject.create<Unit>()

    val backupStateObservable: Observable<BackupState>
        get() = backupStateSubj

    /**
     * Starts as None so that every subscriber receives a value right away.
     */
    private val backupStateSubj: BehaviorSubject<BackupState> = BehaviorSubject.createDefault(BackupState.None)

    fun backupNow() {
        Logger.main().v(TAG, "Starting backup")
        // Only one backup runs at a time: any earlier task is disposed before a new one starts.
        backupTaskDisposable?.dispose()

        // Clears a Failed or Succeeded state left over from the previous run.
        backupStateSubj.onNext(BackupState.None)

        // Run the backup on a background scheduler
        backupTaskDisposable = ObservableCreate(BackupOnSubs())
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Logger.main().e(TAG, "Error backing up contacts", it)
                    backupStateSubj.onNext(BackupState.Failed(it))
                },
                onComplete = {
                    Logger.main().v(TAG, "Backup contacts completed")
                    ContactManager.prefs.lastBackupLocalDate = System.currentTimeMillis()
                    backupStateSubj.onNext(BackupState.Succeeded)
                },
                onNext = {
                    backupStateSubj.onNext(it)
                }
            )
    }

    fun cancelBackup() {
        // Both signals fire only while a task is live; a finished task is left alone, and the
        // reference is cleared either way.
        if (backupTaskDisposable?.isDisposed == false) {
            Logger.main().v(TAG, "Cancelling backup")
            backupTaskDisposable?.dispose()

            backupStateSubj.onNext(BackupState.None)
            backupCancelledSubj.onNext(Unit)
        }
        backupTaskDisposable = null
    }

    internal fun handleLogout() {
        Logger.main().i(TAG, "Logging out")
        cancelBackup()
    }

    fun refreshLastBackupDate(): Single<Long> {
        return if (isNetworkConnected(ContactManager.context)) {
            val bookRequest = ContactManager.evsatroService
                .getBook(ContactManager.token, ContactManager.userProfileId, BooksRepository.currentBookId)
                .subscribeOn(Schedulers.io())
                .withRetry()
            // Take the remote book's last change date, then store it
            val remoteDate = bookRequest.map { book: BookDto ->
                val dateStr = book.cardsUpdatedAt ?: book.updatedAt
                // Prefers cardsUpdatedAt and falls back to updatedAt; an unparseable date becomes
                // 0, which loses to any positive local date in lastBackupDate.
                DateTools.bookDateToMillis(dateStr) ?: 0L
            }
            // The preference is written only when the request succeeds; errors reach the caller
            // unchanged.
            remoteDate.doOnSuccess { date: Long ->
                ContactManager.prefs.lastBackupRemoteDate = date
            }
        } else {
            Logger.main().w(TAG, "refreshLastBackupDate> break. Reason: no connection!")
            // Fails through the returned Single instead of throwing, so callers handle it in their
            // error path.
            Single.error(UnknownHostException())
        }
    }

    val lastBackupDate: Long
        get() {
            val prefs = ContactManager.prefs
            // Whichever side is newer wins: a local value of 1000 and a remote value of 1500 give
            // 1500.
            return max(prefs.lastBackupLocalDate, prefs.lastBackupRemoteDate)
        }

    fun resetBackupState() {
        backupStateSubj.onNext(BackupState.None)
    }

    enum class BackupStep {
        COLLECTING,
        UPLOADING,
        PROCESSING,
    }

    sealed class BackupState {
        object None : BackupState()

        /**
         * progress is a fraction during COLLECTING and -1 when the step has no measurable
         * progress.
         */
        data class Processing(val backupStep: BackupStep, val progress: Float) : BackupState()

        object Succeeded : BackupState()

        data class Failed(val throwable: Throwable) : BackupState()
    }

    /**
     * Volatile so that a reference written by one thread is visible to another thread calling
     * backupNow or cancelBackup.
     */
    @Volatile
    private var backupTaskDisposable: Disposable? = null

    companion object {
        private const val TAG = "CnBackupProc"
    }
}
