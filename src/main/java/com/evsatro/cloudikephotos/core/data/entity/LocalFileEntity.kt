/*
 * Holds one local file record; every field but autoId and attrId has a default, mostly zero or
 * empty.
 */
package com.evsatro.cloudikephotos.core.data.entity

data class LocalFileEntity(
    var autoId: Long,
    var attrId: Long,
    var localId: Long = 0,
    var path: String = "",
    var bucketId: String = "",
    var takenAt: Long = 0,
    var addedAt: Long = 0,
    var modifiedAt: Long = 0,
    var isBucketEnabled: Boolean = true
)
