/*
 * Body returned by getResumablePhoto, where the stored media item sits under
 * backend_response.json.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network.data

import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.google.gson.annotations.SerializedName

data class ResumablePhotoGetResponse(
    @SerializedName("backend_response")
    val backendResponse: BackendResponse
) {
    data class BackendResponse(
        @SerializedName("json")
        val mediaItem: MediaItemDto
    )
}
