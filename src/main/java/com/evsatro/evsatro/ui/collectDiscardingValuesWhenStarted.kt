/*
 * Runs collectDiscardingValues on the flow inside whenStarted, so it proceeds only while the owner
 * is at least STARTED.
 */
package com.evsatro.evsatro.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import kotlinx.coroutines.flow.Flow

suspend fun <T> collectDiscardingValuesWhenStarted(owner: LifecycleOwner, flow: Flow<T>, activity: NavActivity) {
    owner.whenStarted {
        collectDiscardingValues(flow, activity)
    }
}
