package events

/**
 * Photos events: the web socket's photos notifications (each with its event group) and the
 * screen's dismiss signal.
 */
sealed class PhotosEvent {
    object Dismiss : PhotosEvent()
}

class PhotosItemUpdatedEvent(val group: String) : PhotosEvent()

class PhotosItemsMovedIntoTrashEvent(val group: String) : PhotosEvent()

class PhotosOperationDoneEvent(val group: String) : PhotosEvent()
