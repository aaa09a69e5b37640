/*
 * Sends each photos event to showPhotosTab with tab index 2. Only the latest event's handling is
 * kept.
 */
package com.evsatro.evsatro.ui

import app.ui.shared.ConsumableEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun NavActivity.collectPhotosLatest(flow: Flow<ConsumableEvent<String>>) {
    flow.collectLatest { event ->
        showPhotosTab(event, 2)
    }
}
