/*
 * Holds the open, view and send tallies for one photo, with a zeroed starting value.
 */
package com.evsatro.cloudikephotos.core.timeline.eventstorage

data class MediaEventCounter(val openCount: Int, val viewCount: Int, val sendCount: Int) {
    companion object {
        fun createDefault() = MediaEventCounter(0, 0, 0)
    }
}
