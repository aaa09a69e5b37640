/*
 * Wraps uploader metadata with the upload status the photo had previously, keeping both in one
 * value.
 */
package com.evsatro.cloudikephotos.core.data.internaldto

import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity

data class UploaderMetaWithPreviousStatusDto(
    val meta: UploaderMetaDto,
    val previousStatus: PhotoMasterEntity.UploadStatus,
)
