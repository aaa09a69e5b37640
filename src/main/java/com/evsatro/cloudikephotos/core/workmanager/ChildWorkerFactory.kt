/*
 * Contract for building one kind of RxWorker from WorkManager's context and parameters; the result
 * may be null.
 */
package com.evsatro.cloudikephotos.core.workmanager

import android.content.Context

import androidx.work.RxWorker
import androidx.work.WorkerParameters

interface ChildWorkerFactory {
    fun create(context: Context, workerParameters: WorkerParameters): RxWorker?
}
