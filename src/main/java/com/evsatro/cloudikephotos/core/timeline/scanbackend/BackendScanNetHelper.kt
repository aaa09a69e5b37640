/*
 * Fetches one page of photo or trash items from the backend and blocks the calling thread until it
 * arrives. With no pageUrl it requests a first page, passing updatedSince, plus fields for photos
 * only. Otherwise it follows the given page URL. The request goes through withRetry and
 * blockingGetUnwrap. Then excludeJwt is applied in place to the preview, middle and small image
 * links, and the same DTO is returned.
 */
package com.evsatro.cloudikephotos.core.timeline.scanbackend

import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.dto.PhotoItemListDto
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.excludeJwt

fun readPhotoItems(
    evsatroService: EvsatroService,
    isFamily: Boolean,
    trash: Boolean,
    updatedSince: Long?,
    fields: List<String>?,
    pageUrl: String?,
): PhotoItemListDto {
    // A null pageUrl selects the first-page call; any other value is used as the next-page address
    // as is.
    val operation = if (pageUrl == null) {
        if (trash) {
            evsatroService.getTrashPhotosFirst(
                PhotoManager.token,
                PhotoManager.userId(isFamily),
                500,
                updatedSince,
            )
        } else {
            evsatroService.getPhotosFirst(
                PhotoManager.token,
                PhotoManager.userId(isFamily),
                500,
                updatedSince,
                fields,
            )
        }
    } else {
        if (trash) {
            evsatroService.getTrashPhotosNext(PhotoManager.token, pageUrl)
        } else {
            evsatroService.getPhotosNext(PhotoManager.token, pageUrl)
        }
    }
    // blockingGetUnwrap waits for the retried call, so this function runs synchronously on its
    // caller's thread.
    val response = operation.withRetry().blockingGetUnwrap()
    // remove jwt token from preview urls
    response.embedded.items.forEach { item ->
        item.links?.imagePreview?.apply { href = href.excludeJwt() }
        item.links?.imageMiddle?.apply { href = href.excludeJwt() }
        item.links?.imageSmall?.apply { href = href.excludeJwt() }

    }
    return response
}
