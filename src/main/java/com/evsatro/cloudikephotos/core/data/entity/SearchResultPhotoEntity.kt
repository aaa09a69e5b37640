/*
 * Carries a photo's backend id, creation time and cover flag; the last two default to zero and
 * false.
 */
package com.evsatro.cloudikephotos.core.data.entity

data class SearchResultPhotoEntity(
    var backendId: String,
    var createdOrigAt: Long = 0,
    var isCover: Boolean = false
)
