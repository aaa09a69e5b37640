package com.evsatro.evsatro.ui.utils

import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

/** The flow-first form of LifecycleOwner.collectLatestWhenStarted, for callers that start from the flow. */
fun <T> Flow<T>.collectLatestWhenStarted(owner: LifecycleOwner, action: suspend (T) -> Unit): Job =
    owner.collectLatestWhenStarted(this, action)
