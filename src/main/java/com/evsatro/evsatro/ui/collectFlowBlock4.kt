package com.evsatro.evsatro.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect

/**
 * The collecting body of collectOnStart4: keeps the flow collected, so its upstream stays active
 * while the activity is started; the values themselves need no handling in the activity.
 */
suspend fun <T> collectFlowBlock4(flow: Flow<T>, activity: NavActivity) {
    flow.collect { }
}
