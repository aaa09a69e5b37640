package com.evsatro.evsatro.ui.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Collects the flow in the owner's scope while the owner is at least started (whenStarted pauses
 * below STARTED); collectLatest cancels a running action when a newer value arrives.
 */
fun <T> LifecycleOwner.collectLatestWhenStarted(flow: Flow<T>, action: suspend (T) -> Unit): Job =
    lifecycleScope.launch {
        whenStarted {
            flow.collectLatest(action)
        }
    }

fun <T> Flow<T>.collectLatestWhenStarted(owner: LifecycleOwner, action: suspend (T) -> Unit): Job =
    owner.collectLatestWhenStarted(this, action)
