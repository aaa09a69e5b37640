/*
 * Applies album operation events from the websocket to local album state. onEvent reads the
 * action, then adds item ids to, or removes them from, the album named by the event's self link.
 * The event group chooses between the photos and the family album feature. Missing or mistyped
 * JSON fields make the org.json getters throw, and unknown actions are ignored.
 */
package com.evsatro.cloudikephotos.features.websocket.handlers

import com.evsatro.cloudikephotos.features.albums.AlbumsInternal
import com.evsatro.cloudikephotos.features.websocket.data.EventGroup
import com.evsatro.cloudikephotos.features.websocket.data.WebSocketEventDto
import org.json.JSONObject

class AlbumOperationDoneHandler(
    private val albumsInternal: AlbumsInternal,
    private val familyAlbumsInternal: AlbumsInternal,
) : EventHandler {
    private fun addItems(dto: WebSocketEventDto) {
        val sources = dto.resource.getJSONArray("sources")
        val itemIds = mutableListOf<String>()
        for (i in 0 until sources.length()) {
            itemIds.add(sources.getString(i))
        }
        val albumsInternal = getAlbumFeature(dto.group)
        val albumUuid = getAlbumId(dto.resource)
        albumsInternal.addPhotosToAlbum(albumUuid, itemIds)
    }

    private fun deleteItems(dto: WebSocketEventDto) {
        val resp = dto.resource.getJSONArray("output")
        val itemIds = mutableListOf<String>()
        for (i in 0 until resp.length()) {
            // Removed ids sit at output[i].detail.item_id, unlike added ids, which are plain
            // strings in sources.
            val obj = resp.getJSONObject(i)
            val detail = obj.getJSONObject("detail")
            val itemId = detail.getString("item_id")
            itemIds.add(itemId)
        }
        val albumsInternal = getAlbumFeature(dto.group)
        val albumUuid = getAlbumId(dto.resource)
        albumsInternal.deletePhotosFromAlbumLocally(albumUuid, itemIds)
    }

    /**
     * Any group other than PHOTOS or FAMILY throws, so no album is changed for such an event.
     */
    private fun getAlbumFeature(group: EventGroup) = when (group) {
        EventGroup.PHOTOS -> albumsInternal
        EventGroup.FAMILY -> familyAlbumsInternal
        else -> throw IllegalArgumentException("Wrong group for album operation event")
    }

    private fun getAlbumId(jsonObject: JSONObject): String {
        val links = jsonObject.getJSONObject("_links")
        val self = links.getJSONObject("self")
        val href = self.getString("href")
        // An href of /photos/albums/a1/operations/7 yields a1; if a marker is missing, that step
        // leaves the string unchanged.
        return href.substringAfter("/photos/albums/").substringBefore("/operations/")
    }

    override fun onEvent(event: WebSocketEventDto) {
        val action = event.resource.getString("action")
        when (action) {
            "add_items" -> addItems(event)
            "delete_items" -> deleteItems(event)
        }
    }
}
