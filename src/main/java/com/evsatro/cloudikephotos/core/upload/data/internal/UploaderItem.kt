/*
 * Groups one photo's master, attribute, upload and local file entities with an extra
 * PhotoMasterEntity.UploadStatus, all as var properties so holders can replace any of them in
 * place.
 */
package com.evsatro.cloudikephotos.core.upload.data.internal

import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity

data class UploaderItem(
    var photo: PhotoMasterEntity,
    var attribute: PhotoAttrEntity,
    var upload: UploadEntity,
    var file: LocalFileEntity,
    var originalStatus: PhotoMasterEntity.UploadStatus,
)
