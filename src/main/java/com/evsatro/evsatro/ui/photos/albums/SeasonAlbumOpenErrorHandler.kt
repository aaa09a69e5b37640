package com.evsatro.evsatro.ui.photos.albums

import com.evsatro.evsatro.ui.photos.utils.PhotosHelper

internal class SeasonAlbumOpenErrorHandler(
    private val fragment: AlbumsFragment,
    private val albumId: String,
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        // Reload the season albums once and retry; report the error on a repeated failure.
        if (!fragment.isRefreshing) {
            // Set before the reload starts, so a second failure while it is true reports instead
            // of reloading again.
            fragment.isRefreshing = true
            PhotosHelper.reloadSeasonAlbums(
                callback = SeasonAlbumFetchCallback(fragment, albumId)
            )
        } else {
            fragment.reportError(null, null)
        }
    }
}
