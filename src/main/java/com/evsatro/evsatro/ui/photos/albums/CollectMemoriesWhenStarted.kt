package com.evsatro.evsatro.ui.photos.albums

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import model.PageData

suspend inline fun collectMemoriesWhenStarted(
    lifecycleOwner: LifecycleOwner,
    flow: Flow<PageData>,
    fragment: AlbumsFragment
) {
    lifecycleOwner.apply {
        whenStarted {
            // Suspended while below STARTED; a newer page cancels work still running for the
            // previous one.
            flow.collectLatest { result ->
                fragment
                    .memoriesAdapter
                    .y(result)
            }
        }
    }
}
