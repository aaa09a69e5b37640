/*
 * I/O error raised for an album that is already shared, keeping its id.
 */
package com.evsatro.cloudikephotos.features.share.exceptions

import java.io.IOException

class AlbumAlreadySharedException(val albumId: String) : IOException("Album with id - '$albumId' already shared!")
