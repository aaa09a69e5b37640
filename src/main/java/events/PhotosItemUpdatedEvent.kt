package events

/**
 * A photo of the group ("photos" or "family") changed on the server.
 */
class PhotosItemUpdatedEvent(val group: String) : PhotosEvent()
