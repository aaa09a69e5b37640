/*
 * Bundles a photo master, its attribute and an optional upload record; upload is var, so it can be
 * replaced after construction.
 */
package com.evsatro.cloudikephotos.core.data.internaldto

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity

data class PhotoWithAttrAndUploadDto(
    val photo: PhotoMasterEntity,
    val attr: PhotoAttrEntity,
    var upload: UploadEntity?,
)
