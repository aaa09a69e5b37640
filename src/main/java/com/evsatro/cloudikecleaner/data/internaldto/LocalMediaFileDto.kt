/*
 * Describes one local media file by its two numeric keys, nullable path, name, byte count and
 * media type.
 */
package com.evsatro.cloudikecleaner.data.internaldto

import com.evsatro.cloudikecleaner.data.types.MediaType

data class LocalMediaFileDto(
    val primaryKey: Long,
    val localId: Long,
    val path: String?,
    val name: String,
    val bytes: Long,
    val mediaType: MediaType
)
