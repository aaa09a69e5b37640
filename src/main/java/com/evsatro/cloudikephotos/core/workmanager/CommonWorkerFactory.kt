/*
 * WorkManager factory that chooses a ChildWorkerFactory from a map keyed by worker class and hands
 * construction to it. It returns null when no key matches.
 */
package com.evsatro.cloudikephotos.core.workmanager

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.RxWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

class CommonWorkerFactory(
    private val workerFactories: Map<Class<out ListenableWorker>, ChildWorkerFactory>,
) : WorkerFactory() {

    override fun createWorker(
        context: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): RxWorker? {
        // The first entry wins if its key is the named class or a subclass of it, so with
        // overlapping keys the map's iteration order decides. Class.forName throws if the name
        // cannot be loaded.
        val factory = workerFactories.entries.firstOrNull {
            Class.forName(workerClassName).isAssignableFrom(it.key)
        } ?: return null
        return factory.value.create(
            context,
            workerParameters,
        )
    }
}
