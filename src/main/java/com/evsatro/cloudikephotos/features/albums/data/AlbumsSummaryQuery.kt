/*
 * Pairs an optional album type with an optional smart algorithm.
 */
package com.evsatro.cloudikephotos.features.albums.data

data class AlbumsSummaryQuery(
    val type: AlbumItem.AlbumType?,
    val smartAlgorithm: AlbumItem.SmartAlgorithm?
)
