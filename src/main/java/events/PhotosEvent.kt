package events

/**
 * Events about the photos the user sees: the server's photo changes pushed over the websocket,
 * and Dismiss, which closes what a photos screen shows for an earlier event.
 */
sealed class PhotosEvent {
    object Dismiss : PhotosEvent()
}
