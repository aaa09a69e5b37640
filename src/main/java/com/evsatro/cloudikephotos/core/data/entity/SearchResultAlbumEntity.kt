package com.evsatro.cloudikephotos.core.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The caller supplies backendId, so the same album id cannot be stored twice.
 */
@Entity("search_result_album")
data class SearchResultAlbumEntity(
    @PrimaryKey(autoGenerate = false) var backendId: String
)
