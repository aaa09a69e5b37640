/*
 * Turns a server task id into a Single that resolves to a FileItem by polling the task status once
 * a second on the computation scheduler. Once the state becomes the done or error code, it
 * requests the task result and builds an item from the returned metadata. The flatMapSingle with
 * maxConcurrency 1 keeps a single status request in flight. Meanwhile, onBackpressureLatest drops
 * extra ticks, and take(1) stops the interval after the first result. Each network call goes
 * through withRetry.
 */
package com.evsatro.cloudikefiles.core.operation

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.dto.TaskStatus
import com.evsatro.cloudikelog.Logger
import java.util.concurrent.TimeUnit
import io.reactivex.Flowable
import io.reactivex.Notification
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

object TaskAwaitHelper {
    private const val TAG = "FsTaskAwaitHelper"

    internal fun waitForTaskLogInterval(n: Notification<Long>) {
        Logger.main().d(TAG, "interval: ${n.value}")
    }

    /**
     * Runs once per tick on the io scheduler and reads the current token from FileManager.manager
     * at that moment.
     */
    private fun waitForTaskPollStatus(taskId: String, tick: Long): Single<TaskStatus> =
        FileManager.operations.evsatroService.getTaskStatus(
            FileManager.manager.token,
            taskId
        ).subscribeOn(Schedulers.io()).withRetry()

    private fun waitForTaskIsRunning(taskStatus: TaskStatus) =
        taskStatus.state !in listOf(TaskStatus.State.DONE.getStateCode(), TaskStatus.State.ERROR.getStateCode())

    private fun waitForTaskFetchResult(taskId: String, taskStatus: TaskStatus): Single<FileMetadata> {
        Logger.main().v(TAG, "Operation completed; getting result")
        return FileManager.operations.evsatroService.getTaskResult(
            FileManager.manager.token,
            taskId
        ).withRetry()
    }

    private fun waitForTaskToFileItem(meta: FileMetadata): FileItem {
        Logger.main().v(TAG, "onNext $meta")
        // The parent argument is null, and the item path is taken from the metadata.
        return FileItem.buildItem(null, meta.path, meta)
    }

    // Polls the task status every second and fetches the result once the task is no longer running
    fun waitForTask(taskId: String) = Flowable
        .interval(1, 1, TimeUnit.SECONDS, Schedulers.computation())
        .doOnEach { waitForTaskLogInterval(it) }
        .onBackpressureLatest()
        .flatMapSingle({ waitForTaskPollStatus(taskId, it) }, false, 1)
        .skipWhile { waitForTaskIsRunning(it) }
        .flatMapSingle { waitForTaskFetchResult(taskId, it) }
        .take(1)
        .map { waitForTaskToFileItem(it) }
        .singleOrError()
}
