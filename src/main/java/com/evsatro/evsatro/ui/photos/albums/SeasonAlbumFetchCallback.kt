/*
 * On a successful reload, retries opening the stored season album id; on failure, reports an error
 * without details.
 */
package com.evsatro.evsatro.ui.photos.albums

internal class SeasonAlbumFetchCallback(
    private val fragment: AlbumsFragment,
    private val albumId: String,
) : Function1<Boolean, Unit> {
    override fun invoke(success: Boolean) {
        if (success) {
            fragment.tryToOpenSeasonAlbumById(albumId)
        } else {
            fragment.reportError(null, null)
        }
    }
}
