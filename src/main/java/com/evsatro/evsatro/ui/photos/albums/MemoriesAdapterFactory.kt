/*
 * Returns a new MemoriesAdapter on every call, usable as a plain function.
 */
package com.evsatro.evsatro.ui.photos.albums

import albums.MemoriesAdapter

object MemoriesAdapterFactory : Function0<MemoriesAdapter> {

    override fun invoke(): MemoriesAdapter = MemoriesAdapter()
}
