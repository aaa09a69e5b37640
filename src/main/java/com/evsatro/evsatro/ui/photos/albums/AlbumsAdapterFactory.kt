/*
 * Returns a new AlbumsAdapter on every call, usable as a plain function.
 */
package com.evsatro.evsatro.ui.photos.albums

import albums.AlbumsAdapter

object AlbumsAdapterFactory : Function0<AlbumsAdapter> {

    override fun invoke(): AlbumsAdapter = AlbumsAdapter()
}
