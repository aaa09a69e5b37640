/*
 * Passed as contentUpdateMode to album updates to pick full, covers-only, content-only or plain
 * handling.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.database.data

enum class AlbumContentUpdateMode {
    FULL,
    ONLY_COVERS,
    ONLY_CONTENT,
    JUST_UPDATE,
}
