/*
 * Drives contact recovery as Rx work on the io scheduler. getDeletedContacts returns a fresh
 * Single on each subscription, while recover starts one Observable whose RecoverState items are
 * relayed into a BehaviorSubject. Observers of recoverStateObservable see None, then Processing
 * steps with their progress, then Succeeded or Failed. cancelRecover, and logout through it,
 * disposes the running task and returns the state to None.
 */
package com.evsatro.cloudikecontacts.core.recover

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikelog.Logger
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * Lists the contacts deleted from the device since the last backup and writes chosen ones back;
 * one recover runs at a time.
 */
class RecoverProcessor {
    companion object {
        private const val TAG = "CnRecoverProc"
    }

    enum class RecoverStep {
        ADDING, COLLECTING, UPLOADING, PROCESSING
    }

    sealed class RecoverState {
        object None : RecoverState()
        data class Processing(val recoverStep: RecoverStep, val progress: Float) : RecoverState()
        object Succeeded : RecoverState()
        data class Failed(val throwable: Throwable) : RecoverState()
    }

    /**
     * Starts at None and replays the latest state to each new subscriber.
     */
    private val recoverStateSubj = BehaviorSubject.createDefault<RecoverState>(RecoverState.None)

    val recoverStateObservable: Observable<RecoverState>
        get() = recoverStateSubj

    /**
     * Volatile, so a write from one thread is seen by any thread that cancels.
     */
    @Volatile
    private var recoverTaskDisposable: Disposable? = null

    internal fun handleLogout() {
        Logger.main().i(TAG, "Logging out")
        cancelRecover()
    }

    fun cancelRecover() {
        recoverTaskDisposable?.let {
            // None is emitted only for a task still running; a finished one keeps its Succeeded or
            // Failed state.
            if (!it.isDisposed) {
                Logger.main().v(TAG, "Cancelling recover")
                it.dispose()
                recoverStateSubj.onNext(RecoverState.None)
            }
        }
        recoverTaskDisposable = null
    }

    fun getDeletedContacts(): Single<List<ContactItem>> =
        Single.create(FetchDeletedContactsOnSubs()).subscribeOn(Schedulers.io())

    fun recover(contacts: List<ContactItem>) {
        Logger.main().v(TAG, "Starting recover of ${contacts.size} contacts")
        // A new recover disposes the previous one without emitting None, so only one recover runs
        // at a time.
        recoverTaskDisposable?.dispose()
        recoverTaskDisposable = Observable.create(RecoverOnSubs(contacts)).subscribeOn(Schedulers.io()).subscribeBy(
            onNext = { recoverStateSubj.onNext(it) },
            onError = {
                Logger.main().e(TAG, "Error recovering contacts", it)
                recoverStateSubj.onNext(RecoverState.Failed(it))
            },
            onComplete = {
                Logger.main().v(TAG, "Recover contacts completed")
                recoverStateSubj.onNext(RecoverState.Succeeded)
            },
        )
    }
}
