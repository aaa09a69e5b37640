/*
 * Forwards each flow value to the callback, running collection only while the owner's lifecycle is
 * at least STARTED.
 */
package com.evsatro.evsatro.ui.photos

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive

class SearchAlbumsSubscription<T>(
    private val lifecycleOwner: LifecycleOwner,
    private val flow: Flow<T>,
    private val callback: (T) -> Unit
) {
    suspend fun subscribe(){
        lifecycleOwner.whenStarted {
            flow.collectLatest {
                // isActive here refers to the scope of the whenStarted block.
                if (isActive) callback(it)
            }
        }
    }
}
