/*
 * Gson wraps the list of client events under the key "events".
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class ClientEventsCreateReq(
    @SerializedName("events")
    val events: List<ClientEventDto>
)
