/*
 * Runs a contact restore as an Rx pipeline on the io scheduler and republishes its progress
 * through one BehaviorSubject that starts at None. restore() disposes any earlier run, subscribes
 * the stream built by RestoreOnSubs for the chosen books, forwards each emitted state, and then
 * publishes Failed on error or Succeeded on completion. cancelRestore() disposes a live run and
 * resets the state to None, and logout goes through it. getBooks() is a separate lazy io-scheduled
 * query.
 */
package com.evsatro.cloudikecontacts.core.restore

import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.evsatro.cloudikelog.Logger
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class RestoreProcessor {
    companion object {
        private const val TAG = "CnRestoreProc"
    }

    enum class RestoreStep {
        COLLECTING, UPLOADING, PROCESSING, DOWNLOADING, ADDING
    }

    sealed class RestoreState {
        object None : RestoreState()
        data class Processing(val restoreStep: RestoreStep, val progress: Float) :
            RestoreState()

        object Succeeded : RestoreState()
        data class Failed(val throwable: Throwable) : RestoreState()
    }

    /**
     * A BehaviorSubject replays the latest state, so an observer that subscribes mid-restore still
     * sees the current step.
     */
    internal val restoreStateSubj = BehaviorSubject.createDefault<RestoreState>(RestoreState.None)

    /**
     * Volatile, so a run started on one thread is visible to a cancel made from another.
     */
    @Volatile
    private var restoreTaskDisposable: Disposable? = null

    internal fun handleLogout() {
        Logger.main().i(TAG, "Logging out")
        cancelRestore()
    }

    fun cancelRestore() {
        restoreTaskDisposable?.let {
            // None is pushed only for a live run, so a finished run keeps its Succeeded or Failed
            // state.
            if (!it.isDisposed) {
                Logger.main().v(TAG, "Cancelling restore")
                restoreTaskDisposable?.dispose()
                restoreStateSubj.onNext(RestoreState.None)
            }
        }
        restoreTaskDisposable = null
    }

    fun getBooks(): Single<List<BookItem>> {
        // Nothing is fetched until subscription, and each subscription runs FetchBooksOnSubs
        // again.
        return Single.create(FetchBooksOnSubs()).subscribeOn(Schedulers.io())
    }

    fun getRestoreStateObservable(): Observable<RestoreState> = restoreStateSubj

    fun resetRestoreState() {
        restoreStateSubj.onNext(RestoreState.None)
    }

    fun restore(books: List<BookItem>) {
        val startTime = System.currentTimeMillis()
        Logger.main().v(TAG, "Starting restore from books: $books")
        // Disposing the previous run first stops two restores from writing into the same subject;
        // no None is emitted in between.
        restoreTaskDisposable?.dispose()
        // Elapsed time is whole seconds by integer division; for example, 2500 ms logs as 2 sec.
        restoreTaskDisposable = Observable.create(RestoreOnSubs(books)).subscribeOn(Schedulers.io()).subscribeBy(
            onNext = { restoreStateSubj.onNext(it) },
            onError = {
                Logger.main().e(TAG, "Error restoring contacts", it)
                restoreStateSubj.onNext(RestoreState.Failed(it))
            },
            onComplete = {
                Logger.main().v(
                    TAG,
                    "Restore contacts completed ${(System.currentTimeMillis() - startTime) / 1000} sec"
                )
                restoreStateSubj.onNext(RestoreState.Succeeded)
            },
        )
    }



}
