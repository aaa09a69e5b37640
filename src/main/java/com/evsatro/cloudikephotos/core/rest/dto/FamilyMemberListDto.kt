/*
 * Lists family members nested under an embedded JSON object, in the same shape as the families
 * list.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class FamilyMemberListDto(
    @SerializedName("_embedded") val embedded: Embedded
) {
    data class Embedded(
        @SerializedName("members") val members: List<FamilyMemberDto>
    )
}
