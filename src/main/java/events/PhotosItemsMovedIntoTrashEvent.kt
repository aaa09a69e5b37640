package events

/**
 * Photos of the group ("photos" or "family") were moved into the trash on the server.
 */
class PhotosItemsMovedIntoTrashEvent(val group: String) : PhotosEvent()
