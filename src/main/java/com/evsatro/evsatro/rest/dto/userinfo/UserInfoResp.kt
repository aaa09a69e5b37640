/*
 * Gson target for a user info JSON response; each property binds to its annotated key.
 */
package com.evsatro.evsatro.rest.dto.userinfo

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UserInfoResp (
            @SerializedName("p_factor") val pFactor: Int,
            @SerializedName("lang") val lang: String,
            @SerializedName("tenant_name") val tenantName: String
)
