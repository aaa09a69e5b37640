/*
 * Lists families nested under an embedded JSON object; neither layer has a default value.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class FamilyListDto(
    @SerializedName("_embedded") val embedded: Embedded
) {
    data class Embedded(
        @SerializedName("families") val families: List<FamilyDto>
    )
}
