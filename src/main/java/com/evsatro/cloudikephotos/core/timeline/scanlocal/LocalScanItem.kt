package com.evsatro.cloudikephotos.core.timeline.scanlocal

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity

/**
 * One MediaStore row read by the local scan. Times are in milliseconds. The aligner and the
 * content reader correct the times, size, location, checksum and the modified flag in place
 * before the item is written as a local_file and photo_attr row.
 */
data class LocalScanItem(
    val localId: Long,
    val path: String,
    val bucketId: String,
    var takenAt: Long,
    var addedAt: Long,
    var modifiedAt: Long,
    var longitude: Double,
    var latitude: Double,
    val width: Int,
    val height: Int,
    var size: Long,
    val mimeType: String,
    val mediaType: PhotoAttrEntity.MediaType,
    var isFileContentModified: Boolean,
    var checksum: String?,
)
