/*
 * Shared unbounded cached thread pool. The SynchronousQueue holds no tasks, so each task either
 * reuses an idle thread or starts a new one. With zero core threads, every idle thread ends after
 * 60 seconds.
 */
@file:JvmName("MappingExecutorKt")

package com.evsatro.cloudikephotos.core.utils

import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

val mappingExecutor: ThreadPoolExecutor = ThreadPoolExecutor(
    0,
    Int.MAX_VALUE,
    60L,
    TimeUnit.SECONDS,
    SynchronousQueue(),
    MappingThreadFactory(Executors.defaultThreadFactory())
)
