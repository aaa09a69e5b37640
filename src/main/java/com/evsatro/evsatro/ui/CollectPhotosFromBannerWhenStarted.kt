/*
 * Collects banner events through collectPhotosFromBannerLatest only while the owner is started.
 * whenStarted pauses collection below that lifecycle state.
 */
package com.evsatro.evsatro.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import app.ui.shared.ConsumableEvent
import kotlinx.coroutines.flow.Flow

internal suspend fun NavActivity.collectPhotosFromBannerWhenStarted(
    owner: LifecycleOwner,
    flow: Flow<ConsumableEvent<String>>,
) {
    owner.whenStarted {
        collectPhotosFromBannerLatest(flow)
    }
}
