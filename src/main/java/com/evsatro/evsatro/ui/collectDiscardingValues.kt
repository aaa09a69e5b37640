package com.evsatro.evsatro.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect

/**
 * The collecting body of collectDiscardingValuesWhenStarted: keeps the flow collected, so its
 * upstream stays active while the activity is started; the values themselves need no handling in
 * the activity.
 */
suspend fun <T> collectDiscardingValues(flow: Flow<T>, activity: NavActivity) {
    flow.collect { }
}
