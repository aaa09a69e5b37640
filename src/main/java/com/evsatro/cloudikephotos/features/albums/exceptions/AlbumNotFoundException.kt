/*
 * Exception carrying the id of an album that could not be found.
 */
package com.evsatro.cloudikephotos.features.albums.exceptions

class AlbumNotFoundException(val albumId: String) : Exception("Album not found: '$albumId'")
