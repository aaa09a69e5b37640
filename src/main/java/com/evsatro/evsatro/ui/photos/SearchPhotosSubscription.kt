/*
 * Forwards each flow value to the callback, but only while the scope passed to collect is active;
 * collect suspends until the flow ends.
 */
package com.evsatro.evsatro.ui.photos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive

class SearchPhotosSubscription<T>(
    private val flow: Flow<T>,
    private val callback: (T) -> Unit
) {
    suspend fun collect(coroutineScope: CoroutineScope) {
        flow.collectLatest {
            if (coroutineScope.isActive) callback(it)
        }
    }
}
