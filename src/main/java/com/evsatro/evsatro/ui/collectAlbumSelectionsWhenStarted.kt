/*
 * Runs album-selection collection only while the owner is at least STARTED, pausing it below that
 * state and cancelling it on destruction.
 */
package com.evsatro.evsatro.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import app.callbacks.AlbumState
import app.ui.shared.ConsumableEvent
import kotlinx.coroutines.flow.Flow

suspend fun collectAlbumSelectionsWhenStarted(owner: LifecycleOwner, flow: Flow<ConsumableEvent<AlbumState>>, activity: NavActivity) {
    owner.whenStarted {
        collectAlbumSelections(flow, activity)
    }
}
