/*
 * Converts a nullable string to a MediaType by exact constant name, returning null for null or
 * unmatched input and logging only the unmatched case.
 */
package com.evsatro.cloudikecleaner.data.types

import com.evsatro.cloudikelog.Logger

enum class MediaType {
    PHOTO, VIDEO;

    companion object {
        fun fromEntityMediaTypeStr(entityMediaTypeStr: String?): MediaType? {
            var mediaType: MediaType? = null

            try {
                // valueOf is case-sensitive, so a value like "photo" throws and falls into the
                // catch.
                mediaType = entityMediaTypeStr?.let { MediaType.valueOf(it) }
            } catch (e: IllegalArgumentException) {
                Logger.main().e(
                    "PhLocalMTC",
                    "Can't convert string '$entityMediaTypeStr' to MediaType"
                )
            }

            return mediaType
        }
    }
}
