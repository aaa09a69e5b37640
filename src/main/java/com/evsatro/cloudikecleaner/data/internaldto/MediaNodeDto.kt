/*
 * Holds one media entry's checksum and size with its backend photos and local files, both lists
 * replaceable in place.
 */
package com.evsatro.cloudikecleaner.data.internaldto

import com.evsatro.cloudikecleaner.data.types.MediaType

data class MediaNodeDto(
    val primaryKey: Long,
    val mediaType: MediaType,
    val checksum: String,
    val size: Long,
    var backendPhotos: List<BackendPhotoDto>,
    var localFiles: List<LocalMediaFileDto>
)
