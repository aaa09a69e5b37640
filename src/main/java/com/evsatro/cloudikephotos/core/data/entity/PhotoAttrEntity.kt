/*
 * Holds one file's media attributes as mutable fields. Only autoId must be passed. filePath and
 * fileLocalId may be null.
 */
package com.evsatro.cloudikephotos.core.data.entity

data class PhotoAttrEntity(
    var autoId: Long,
    var fileId: Long = 0,
    var filePath: String? = null,
    var fileLocalId: Long? = null,
    var mediaType: String = "",
    var mimeType: String = "",
    var width: Int = 0,
    var height: Int = 0,
    var longitude: Double = 0.0,
    var latitude: Double = 0.0,
    var size: Long = 0,
    var checksum: String = "",
    var isBucketEnabled: Boolean = true
) {
    /**
     * mediaType above is a plain String, so nothing here ties it to these constants.
     */
    enum class MediaType { PHOTO, VIDEO }
}
