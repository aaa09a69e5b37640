/*
 * Holds an album count as a single integer.
 */
package com.evsatro.cloudikephotos.features.albums.data

data class AlbumsSummary(
    val albumCount: Int
)
