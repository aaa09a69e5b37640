/*
 * Passed as updateMode to album updates to choose an overwrite scope or a plain update.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.database.data

enum class AlbumUpdateMode {
    OVERWRITE_ALL_BASE,
    OVERWRITE_ALL_SHARED_WITH_ME,
    OVERWRITE_ALL_SEASONAL,
    OVERWRITE_UPDATED,
    JUST_UPDATE
}
