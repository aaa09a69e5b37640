/*
 * Declares four album calls that return nothing: adding photos by link, deleting albums or photos
 * locally, and storing an AlbumDto.
 */
package com.evsatro.cloudikephotos.features.albums

import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto

interface AlbumsInternal {
    fun addPhotosToAlbum(albumId: String, photoLinks: List<String>)
    fun deleteAlbumLocally(albumId: String)
    fun deletePhotosFromAlbumLocally(albumId: String, photoIds: List<String>)
    fun updateAlbum(albumDto: AlbumDto)
}
