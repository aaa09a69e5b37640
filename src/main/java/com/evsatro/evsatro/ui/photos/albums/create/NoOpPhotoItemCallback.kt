/*
 * Implements the PhotoItem callback type by ignoring every item it receives.
 */
package com.evsatro.evsatro.ui.photos.albums.create

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

internal object NoOpPhotoItemCallback : Function1<PhotoItem, Unit> {
    override fun invoke(photoItem: PhotoItem) {}
}
