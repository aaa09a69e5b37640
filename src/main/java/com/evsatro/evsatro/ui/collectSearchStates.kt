/*
 * Passes every search-query event from the flow to handleSearchQuery for the given activity.
 */
package com.evsatro.evsatro.ui

import app.ui.shared.ConsumableEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

suspend fun collectSearchStates(flow: Flow<ConsumableEvent<String>>, activity: NavActivity) {
    flow.collectLatest {
        handleSearchQuery(activity, it)
    }
}
