/*
 * Names four timeline variants: unfiltered, deleted items, search results and flashbacks.
 */
package com.evsatro.evsatro.ui.photos.utils

enum class TimelineType {
    NOT_FILTERED, DELETED, SEARCH, FLASHBACKS
}
