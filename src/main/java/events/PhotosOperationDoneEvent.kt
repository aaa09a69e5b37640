package events

/**
 * A long photo operation of the group ("photos" or "family") finished on the server.
 */
class PhotosOperationDoneEvent(val group: String) : PhotosEvent()
