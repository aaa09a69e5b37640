/*
 * Thread factory for mappingExecutor that logs the pool size before each new thread and leaves
 * creation to the wrapped factory.
 */
package com.evsatro.cloudikephotos.core.utils

import com.evsatro.cloudikelog.Logger
import java.util.concurrent.ThreadFactory

internal class MappingThreadFactory(
    private val defaultThreadFactory: ThreadFactory
) : ThreadFactory {

    override fun newThread(runnable: Runnable): Thread {
        // poolSize is read before the new worker is counted, which is why the message says "+ 1
        // new".
        Logger.main().v(TAG, "Pool size: ${mappingExecutor.poolSize} + 1 new")
        return defaultThreadFactory
            .newThread(runnable)
    }

    companion object {
        private const val TAG = "PhMapThreadFactory"
    }
}
