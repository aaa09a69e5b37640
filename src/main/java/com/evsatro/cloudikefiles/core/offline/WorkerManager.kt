/*
 * Runs offline sync work on two thread pools: one for Inspector tasks, sized to the CPU count plus
 * one, and a single-thread pool for Updater tasks. start creates any pool that is missing or shut
 * down, subscribes once to network changes and fills the inspector pool; startOneInspector and
 * startUpdater add single tasks later. stop shuts both pools down and returns a Completable that
 * completes once both finish, and start throws until then. Every method that touches the pools is
 * synchronized on the manager, including the call made from the network subscriber.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.util.WaitExecutorOnSubs
import com.evsatro.cloudikelog.Logger
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.internal.observers.CallbackCompletableObserver
import io.reactivex.subjects.CompletableSubject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class WorkerManager {
    private var inspectorExecutor: InspectorExecutor? = null
    private var updaterExecutor: UpdaterExecutor? = null
    private var stopSubj: CompletableSubject? = null
    private var networkConditionDisposable: Disposable? = null


    /**
     * Gives each new Inspector an increasing id; nothing resets it, so ids keep rising across
     * restarts.
     */
    private val inspectorAutoCount = AtomicInteger()

    @Synchronized
    private fun startInspectors(): Unit {
        Logger.main().v(TAG, "Starting Inspectors")
        // getQueue holds only tasks not yet taken by a worker, so the count covers waiting
        // inspectors; with a null executor every ?. comparison is false and nothing is submitted.
        if (inspectorExecutor?.isShutdown == false && inspectorExecutor?.isTerminated  == false && inspectorExecutor?.isTerminating == false) {
            val list = inspectorExecutor!!.queue.map { it as Inspector }
            val currentInspectorCount = if (list.isEmpty()) 0 else list.count { !it.isCancelled() }
            Logger.main().v(TAG, "Number of inspectors: $currentInspectorCount")
            // Tops the queue up to the maximum: with 5 allowed and 2 live inspectors waiting, 3
            // more are submitted, and the range is empty once the count reaches the maximum.
            for (i in currentInspectorCount until MAX_INSPECTOR_COUNT) {
                inspectorExecutor!!.execute(
                    Inspector(
                        inspectorAutoCount.getAndIncrement(), this
                    )
                )
            }
        }
    }

    @Synchronized
    internal fun start() {
        Logger.main().i(TAG, "Manager starting")
        // A null stopSubj means stop was never called. Otherwise start is refused until hasComplete()
        // reports true.
        if (stopSubj?.hasComplete() == false) {
            throw IllegalStateException("Manager did not stopped yet")
        }
        // A shut-down ThreadPoolExecutor rejects new tasks, so a pool left from an earlier stop is
        // replaced rather than reused.
        if (inspectorExecutor == null || inspectorExecutor!!.isShutdown || inspectorExecutor!!.isTerminating || inspectorExecutor!!.isTerminated) {
            inspectorExecutor = InspectorExecutor()
        }
        if (updaterExecutor == null || updaterExecutor!!.isShutdown || updaterExecutor!!.isTerminating || updaterExecutor!!.isTerminated) {
            updaterExecutor = UpdaterExecutor()
        }
        // Subscribing only when there is no live subscription keeps repeated start calls from
        // stacking handlers; stop disposes it so the next start subscribes again.
        if (networkConditionDisposable == null || networkConditionDisposable!!.isDisposed) {
            networkConditionDisposable = FileManager.manager.networkCondition.subscribe {
                // When the network comes back, failed items are set back to pending and inspectors restart
                if (it.connected) {
                    // The status reset is committed before startInspectors runs, and use closes
                    // the Realm instance afterwards.
                    FileManager.manager.realmInstance.use { realm ->
                        realm.executeTransaction { transactionRealm ->
                            transactionRealm.where(FileOfflineModel::class.java)
                                .`in`(
                                    "status", arrayOf(
                                        FileOfflineModel.Status.SYNC_ERROR.name,
                                        FileOfflineModel.Status.FATAL_SYNC_ERROR.name
                                    )
                                )
                                .findAll().forEach { item ->
                                    item.status = FileOfflineModel.Status.PENDING.name
                                }
                        }
                    }
                    startInspectors()
                }
            }
        }
        startInspectors()
    }

    @Synchronized
    internal fun startOneInspector() {
        Logger.main().v(TAG, "Starting one inspector")
        if (inspectorExecutor?.isShutdown == false && inspectorExecutor?.isTerminated  == false && inspectorExecutor?.isTerminating == false) {
            val list = inspectorExecutor!!.queue.map { it as Inspector }
            val currentInspectorCount = if (list.isEmpty()) 0 else list.count { !it.isCancelled() }
            Logger.main().v(TAG, "Number of inspectors: $currentInspectorCount")
            // Unlike startInspectors, this adds at most one task, and only while the waiting count
            // is below the maximum.
            if (currentInspectorCount < MAX_INSPECTOR_COUNT) {
                inspectorExecutor!!.execute(
                    Inspector(
                        inspectorAutoCount.getAndIncrement(), this
                    )
                )
            }
        }
    }

    @Synchronized
    internal fun startUpdater() {
        Logger.main().v(TAG, "Starting Updater")
        if (updaterExecutor?.isShutdown == false && updaterExecutor?.isTerminated  == false && updaterExecutor?.isTerminating == false) {
            val list = updaterExecutor!!.queue.map { it as Updater }
            val updaterCount = list.count { !it.isCancelled() }
            Logger.main().v(TAG, "Number of updaters: $updaterCount")
            // The queue holds updaters waiting behind the single worker: with 0 or 1 queued, one
            // is added, and with 2 the call does nothing.
            if (updaterCount < 2) {
                updaterExecutor!!.execute(
                    Updater()
                )
            }
        }
    }

    @Synchronized
    internal fun stop(): Completable {
        Logger.main().i(TAG, "Manager stopping")
        // A call made while a stop is still running skips this block and returns the same subject.
        if (stopSubj == null || stopSubj?.hasComplete() == true) {
            networkConditionDisposable?.dispose()
            stopSubj = CompletableSubject.create()
            // isShutdown != false is also true for a null executor, so the subject completes at
            // once when each pool is null or already shut down.
            if (inspectorExecutor?.isShutdown != false && updaterExecutor?.isShutdown != false) {
                Logger.main().v(TAG, "Inspector and Updater executors already stopped")
                stopSubj?.onComplete()
            } else {
                val inspectorStopped = inspectorExecutor?.let {
                    Completable.create(WaitExecutorOnSubs(it))
                } ?: run {
                    Logger.main().v(TAG, "Inspector executor already stopped")
                    Completable.complete()
                }
                val updaterStopped = updaterExecutor?.let {
                    Completable.create(WaitExecutorOnSubs(it))
                } ?: run {
                    Logger.main().v(TAG, "Updater executor already stopped")
                    Completable.complete()
                }
                // The merge completes only after both sources complete; it is subscribed before
                // shutdownNow below, so the wait is in place when the pools begin to wind down.
                Completable.mergeArray(inspectorStopped, updaterStopped).subscribe(CallbackCompletableObserver {
                    Logger.main().v(TAG, "Inspector and Updater executors stopped")
                    stopSubj?.onComplete()
                })
                // shutdownNow interrupts running workers and drops queued tasks, so waiting
                // Inspectors and Updaters never run.
                inspectorExecutor?.shutdownNow()
                updaterExecutor?.shutdownNow()
            }
        }
        // Never null here: it was either created above or kept from the stop still in progress.
        return stopSubj!!
    }

    /**
     * A fixed pool of MAX_INSPECTOR_COUNT threads with an unbounded queue; because core and
     * maximum sizes match, the zero keep-alive removes no threads.
     */
    class InspectorExecutor :
        ThreadPoolExecutor(
            MAX_INSPECTOR_COUNT, MAX_INSPECTOR_COUNT,
            0, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue()
        ) {
        public override fun beforeExecute(t: Thread, r: Runnable) {
            super.beforeExecute(t, r)
            // Only Inspector tasks are submitted to this pool, so the cast holds; the task is
            // handed the worker thread that runs it.
            t.name = "Inspector"
            (r as Inspector).thread = t
        }
    }

    class UpdaterExecutor :
        ThreadPoolExecutor(
            1, 1,
            0, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue()
        ) {
        public override fun beforeExecute(t: Thread, r: Runnable) {
            super.beforeExecute(t, r)
            t.name = "Updater"
            (r as Updater).thread = t
        }
    }

    companion object {
        private const val TAG = "OfflineWorkMgr"
        private val CPU_COUNT = Runtime.getRuntime().availableProcessors()
        /**
         * With 4 processors, this allows 5 inspector threads.
         */
        private val MAX_INSPECTOR_COUNT = CPU_COUNT + 1
    }
}
