package com.evsatro.evsatro.ui.photos.albums

// Collector of the season album count: "see all" shows from two memories on.
internal class AlbumsSetupUiValue3(private val fragment: AlbumsFragment) : suspend (Int) -> Unit {
    override suspend fun invoke(count: Int) {
        fragment.albumsSetupUiSeeAll10(fragment, count)
    }
}
