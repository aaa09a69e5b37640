/*
 * Turns a multi-delete task id into a Single<FileItem>. On subscribe, it polls the task status
 * each second and skips while the task is running, then either fetches the multi-delete result or
 * fails. On success, the emitter gets FileItem.dummy() rather than anything built from the result,
 * so the caller learns only that the task finished. Errors from polling or from the result request
 * go to emitter.onError. Cancelling the outer Single disposes the polling chain. The companion
 * helpers take the instance as a parameter to read its taskId.
 */
package com.evsatro.cloudikefiles.core.operation

import android.util.Log
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.exception.ApiException
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.cloudikefiles.rest.dto.MultiDeleteResult
import com.evsatro.cloudikefiles.rest.dto.TaskStatus
import com.evsatro.cloudikelog.Logger
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import io.reactivex.Flowable
import io.reactivex.Notification
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class TaskStatusMultiDeleteOnSubs(private val taskId: String) : SingleOnSubscribe<FileItem> {
    companion object {
        private const val TAG = "TaskStatusMultiOnSubs"

        private fun subscribeLogInterval(n: Notification<Long>) {
            Log.d(TAG, "interval: ${n.value}")
        }

        /**
         * Called once per tick. With maxConcurrency 1, only one status request is in flight, and
         * onBackpressureLatest drops ticks that arrive in the meantime.
         */
        private fun subscribePollStatus(
            subs: TaskStatusMultiDeleteOnSubs,
            tick: Long
        ): Single<TaskStatus> =
            FileManager.operations.evsatroService.getTaskStatus(
                FileManager.manager.token,
                subs.taskId
            ).subscribeOn(Schedulers.io()).withRetry()

        private fun subscribeIsRunning(taskStatus: TaskStatus) =
            taskStatus.state !in listOf(TaskStatus.State.DONE.getStateCode(), TaskStatus.State.ERROR.getStateCode())

        private fun subscribeResolveResult(subs: TaskStatusMultiDeleteOnSubs, taskStatus: TaskStatus): Single<MultiDeleteResult> {
            // Reached only for a terminal state, so any state that is not done here is the error
            // code. That case becomes an ApiException carrying resultUrl.
            return if (taskStatus.state == TaskStatus.State.DONE.getStateCode()) {
                Logger.main().v(TAG, "Operation completed; getting result")
                FileManager.operations.evsatroService.getMultiDeleteTaskResult(
                    FileManager.manager.token,
                    subs.taskId
                ).withRetry()
            } else {
                Single.error(ApiException("Operation error: ${taskStatus.resultUrl}"))
            }
        }

        private fun subscribeDispose(d: Disposable) {
            d.dispose()
        }
    }

    // Polls the task status every second and resolves the result once the task is no longer running
    override fun subscribe(emitter: SingleEmitter<FileItem>) {
        // take(1) ends the interval after the first resolved result, so the emitter sees at most
        // one success or one error.
        val subscriber = Flowable
            .interval(1, 1, TimeUnit.SECONDS, Schedulers.computation())
            .doOnEach { subscribeLogInterval(it) }
            .onBackpressureLatest()
            .flatMapSingle({ subscribePollStatus(this, it) }, false, 1)
            .skipWhile { subscribeIsRunning(it) }
            .flatMapSingle { subscribeResolveResult(this, it) }
            .take(1)
            .subscribeBy(
                onNext = {
                    Logger.main().v(TAG, "onNext $it")
                    emitter.onSuccess(FileItem.dummy())
                },
                onError = {
                    Logger.main().e(TAG, "onError", it)
                    emitter.onError(it)
                },
                onComplete = {}
            )
        // Disposing the subscriber on cancellation stops the interval and any status or result
        // request still pending.
        emitter.setCancellable { subscribeDispose(subscriber) }
    }
}
