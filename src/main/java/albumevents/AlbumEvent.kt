package albumevents

/**
 * Album changes that an open album screen reacts to by reloading its album.
 */
sealed class AlbumEvent

/** The album list was fetched again. */
object AlbumChanged : AlbumEvent()

object AlbumDeleted : AlbumEvent()

object AlbumUpdated : AlbumEvent()
