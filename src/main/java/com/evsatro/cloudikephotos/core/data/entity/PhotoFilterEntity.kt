/*
 * Filter record whose isUploaded and mediaType may be null but have no default.
 */
package com.evsatro.cloudikephotos.core.data.entity

data class PhotoFilterEntity(
    var autoId: Long,
    var isUploaded: Boolean?,
    var mediaType: String?
)
