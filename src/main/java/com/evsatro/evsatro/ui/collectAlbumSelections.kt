/*
 * Feeds every album event that the flow emits to handleAlbumSelection for the given activity,
 * until the collection is cancelled.
 */
package com.evsatro.evsatro.ui

import app.callbacks.AlbumState
import app.ui.shared.ConsumableEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

suspend fun collectAlbumSelections(flow: Flow<ConsumableEvent<AlbumState>>, activity: NavActivity) {
    flow.collectLatest {
        handleAlbumSelection(activity, it)
    }
}
