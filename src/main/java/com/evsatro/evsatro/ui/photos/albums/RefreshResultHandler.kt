/*
 * Ignores the boolean it receives and always tells the fragment refreshing has finished.
 */
package com.evsatro.evsatro.ui.photos.albums

class RefreshResultHandler(private val fragment: AlbumsFragment) : Function1<Boolean, Unit> {

    override fun invoke(value: Boolean) {
        fragment.onRefreshFinished()
    }
}
