@file:JvmName("MediaItemContentDtoKt")

package com.evsatro.cloudikephotos.core.rest.dto

import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent

/**
 * dataUrl is null whenever links or links.data is absent.
 */
fun MediaItemContentDto.toPhotoItemContent(): PhotoItemContent {
    return PhotoItemContent(
        fileName = this.fileName,
        mimeType = this.mimeType,
        size = this.size,
        checkSum = this.checkSum,
        dataUrl = this.links?.data?.href
    )
}
