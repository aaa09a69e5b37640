/*
 * Holds one websocket event's fields and builds them from an org.json object. The Gson annotations
 * name the same snake_case keys that createFrom reads by hand.
 */
package com.evsatro.cloudikephotos.features.websocket.data

import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

/**
 * The resource field keeps the raw JSONObject, so its contents are left for callers to read.
 */
data class WebSocketEventDto(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String,
    @SerializedName("group") val group: EventGroup,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("user_id") val userId: Long,
    @SerializedName("path") val path: String,
    @SerializedName("deleted") val deleted: Boolean,
    @SerializedName("init_event_user_id") val initEventUserId: Long,
    @SerializedName("init_event_user_name") val initEventUserName: String,
    @SerializedName("owner_id") val ownerId: Long,
    @SerializedName("owner_name") val ownerName: String,
    @SerializedName("request_id") val requestId: String,
    @SerializedName("resource") val resource: JSONObject,
    @SerializedName("device") val device: String,
    @SerializedName("device_description") val deviceDescription: String,
) {
    companion object {
        /**
         * Every key is read as required: a missing key, or a value that cannot be read as the
         * requested type, throws JSONException. An unknown group such as "chat" passes getString,
         * but fromString returns null and the !! then throws NullPointerException, which this
         * declaration does not list.
         */
        @Throws(JSONException::class)
        fun createFrom(jsonObject: JSONObject): WebSocketEventDto {
            // Reading stops at the first failing key, so no partly filled object is ever returned.
            return WebSocketEventDto(
                id = jsonObject.getString("id"),
                type = jsonObject.getString("type"),
                group = EventGroup.fromString(jsonObject.getString("group"))!!,
                timestamp = jsonObject.getLong("timestamp"),
                userId = jsonObject.getLong("user_id"),
                path = jsonObject.getString("path"),
                deleted = jsonObject.getBoolean("deleted"),
                initEventUserId = jsonObject.getLong("init_event_user_id"),
                initEventUserName = jsonObject.getString("init_event_user_name"),
                ownerId = jsonObject.getLong("owner_id"),
                ownerName = jsonObject.getString("owner_name"),
                requestId = jsonObject.getString("request_id"),
                resource = jsonObject.getJSONObject("resource"),
                device = jsonObject.getString("device"),
                deviceDescription = jsonObject.getString("device_description")
            )
        }
    }
}
