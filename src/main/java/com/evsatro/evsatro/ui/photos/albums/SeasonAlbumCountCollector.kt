package com.evsatro.evsatro.ui.photos.albums

// Collector of the season album count: "see all" shows from two memories on.
internal class SeasonAlbumCountCollector(private val fragment: AlbumsFragment) : suspend (Int) -> Unit {
    override suspend fun invoke(count: Int) {
        fragment.updateSeeAllVisibility(fragment, count)
    }
}
