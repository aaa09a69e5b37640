/*
 * Pairs a photo master entity with a checksum string.
 */
package com.evsatro.cloudikephotos.core.data.internaldto

import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity

data class PhotoMasterWithChecksumDto(
    val photo: PhotoMasterEntity,
    val checksum: String,
)
