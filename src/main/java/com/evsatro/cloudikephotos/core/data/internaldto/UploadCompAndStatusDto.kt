/*
 * Pairs an upload composite with the upload status it originally had, so both travel together.
 */
package com.evsatro.cloudikephotos.core.data.internaldto

import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity

data class UploadCompAndStatusDto(
    val composite: PhotoWithAttrAndUploadDto,
    val originalStatus: PhotoMasterEntity.UploadStatus,
)
