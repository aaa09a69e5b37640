/*
 * Ties search-query collection to the owner's lifecycle: it runs while the owner is at least
 * STARTED, pauses below that, and stops on destruction.
 */
package com.evsatro.evsatro.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import app.ui.shared.ConsumableEvent
import kotlinx.coroutines.flow.Flow

suspend fun collectSearchStatesWhenStarted(owner: LifecycleOwner, flow: Flow<ConsumableEvent<String>>, activity: NavActivity) {
    owner.whenStarted {
        collectSearchStates(flow, activity)
    }
}
