/*
 * Maps websocket event group strings to the three known groups.
 */
package com.evsatro.cloudikephotos.features.websocket.data

enum class EventGroup(val value: String) {
    FILES(value = "fs"),
    FAMILY(value = "family"),
    PHOTOS(value = "photos");

    companion object {
        /**
         * Matching is exact and case-sensitive, so any other string, such as "FS", yields null.
         */
        fun fromString(group: String): EventGroup? = when (group) {
            FILES.value -> FILES
            FAMILY.value -> FAMILY
            PHOTOS.value -> PHOTOS
            else -> null
        }
    }
}
