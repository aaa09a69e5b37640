/*
 * Collects photos events through collectPhotosLatest only while the owner is at least started.
 * whenStarted suspends collection otherwise.
 */
package com.evsatro.evsatro.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import app.ui.shared.ConsumableEvent
import kotlinx.coroutines.flow.Flow

internal suspend fun NavActivity.collectPhotosWhenStarted(
    owner: LifecycleOwner,
    flow: Flow<ConsumableEvent<String>>
) {
    owner.whenStarted {
        collectPhotosLatest(flow)
    }
}
