/*
 * Pairs a photo master with a nullable attribute, so callers must handle a missing attribute.
 */
package com.evsatro.cloudikephotos.core.data.internaldto

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity

data class PhotoWithAttributeDto(
    val photo: PhotoMasterEntity,
    val attribute: PhotoAttrEntity?,
)
