/*
 * While the owner is started, collects refresh-finished flags and tells the fragment each time one
 * is true.
 */
package com.evsatro.evsatro.ui.photos.albums

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

@Suppress("UnusedReceiverParameter")
internal suspend inline fun AlbumsFragment.collectRefreshFinishedWhenStarted(
    owner: LifecycleOwner,
    flow: Flow<Boolean>,
    fragment: AlbumsFragment
) = owner.whenStarted {
    flow.collectLatest {
        if (!it) return@collectLatest
        // Nothing is called while the fragment shows its empty state.
        if (!fragment.isEmptyState) fragment.onRefreshFinished()
    }
}
