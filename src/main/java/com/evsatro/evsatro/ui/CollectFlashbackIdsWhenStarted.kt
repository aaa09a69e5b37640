/*
 * Same as collectFlashbackIdsOnStart. Flashback events are collected only while the owner is at
 * least started, and whenStarted suspends collection otherwise.
 */
package com.evsatro.evsatro.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import app.ui.shared.ConsumableEvent
import app.photos.flashbacks.FlashbacksInfo
import kotlinx.coroutines.flow.Flow

internal suspend fun NavActivity.collectFlashbackIdsWhenStarted(
    owner: LifecycleOwner,
    flow: Flow<ConsumableEvent<FlashbacksInfo>>,
) {
    owner.whenStarted {
        collectFlashbackIdsLatest(flow)
    }
}
