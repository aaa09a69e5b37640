/*
 * Bundles a photo's master and attribute entities with its upload entity. The upload is nullable
 * and mutable, so it can be set or replaced after construction.
 */
package com.evsatro.cloudikephotos.core.data.internaldto

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity

data class UploaderMetaDto(
    val photo: PhotoMasterEntity,
    val attribute: PhotoAttrEntity,
    var upload: UploadEntity?,
)
