/*
 * Passes every flashback event from the flow to showFlashbacks. With collectLatest, a newer event
 * cancels the handling of the previous one if it has not finished.
 */
package com.evsatro.evsatro.ui

import app.ui.shared.ConsumableEvent
import app.photos.flashbacks.FlashbacksInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun NavActivity.collectFlashbackIdsLatest(
    flow: Flow<ConsumableEvent<FlashbacksInfo>>,
) {
    flow.collectLatest { event ->
        showFlashbacks(event)
    }
}
