/*
 * Feeds each paged list from the flow into the fragment's memories adapter while the lifecycle is
 * at least started.
 */
package com.evsatro.evsatro.ui.photos.albums

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import androidx.paging.PagingData
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem

suspend inline fun collectMemoriesWhenStarted(
    lifecycleOwner: LifecycleOwner,
    flow: Flow<PagingData<AlbumItem>>,
    fragment: AlbumsFragment
) {
    lifecycleOwner.apply {
        whenStarted {
            // A newer PagingData cancels the previous still-running submitData, so only the latest
            // list stays.
            flow.collectLatest { result ->
                fragment
                    .memoriesAdapter
                    .submitData(result)
            }
        }
    }
}
