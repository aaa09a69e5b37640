/*
 * While the owner is at least started, collects flashback events through
 * collectFlashbackIdsLatest. whenStarted pauses this when the owner falls below started.
 */
package com.evsatro.evsatro.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import app.ui.shared.ConsumableEvent
import app.photos.flashbacks.FlashbacksInfo
import kotlinx.coroutines.flow.Flow

internal suspend fun NavActivity.collectFlashbackIdsOnStart(
    owner: LifecycleOwner,
    flow: Flow<ConsumableEvent<FlashbacksInfo>>,
) {
    owner.whenStarted {
        collectFlashbackIdsLatest(flow)
    }
}
