/*
 * Sends each banner event to showPhotosTab with tab index 0. collectLatest drops the handling of
 * any event that a newer one replaces.
 */
package com.evsatro.evsatro.ui

import app.ui.shared.ConsumableEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun NavActivity.collectPhotosFromBannerLatest(
    flow: Flow<ConsumableEvent<String>>,
) {
    flow.collectLatest { event ->
        showPhotosTab(event, 0)
    }
}
