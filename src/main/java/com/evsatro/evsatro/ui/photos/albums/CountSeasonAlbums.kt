package com.evsatro.evsatro.ui.photos.albums

import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumsSummaryQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Counts the seasonal smart albums, then shows the count on the main thread.
internal suspend fun AlbumsFragment.countSeasonAlbums() {
    val count = rootVM.albums.getAlbumsSummary(
        AlbumsSummaryQuery(
            AlbumItem.AlbumType.SMART,
            AlbumItem.SmartAlgorithm.SEASONS
        )
    ).albumCount
    // applySeasonAlbumCount updates the UI, so it runs on the main thread; the summary query
    // before it stays on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        applySeasonAlbumCount(count)
    }
}
