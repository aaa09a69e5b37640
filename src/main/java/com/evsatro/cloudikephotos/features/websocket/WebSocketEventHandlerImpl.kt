/*
 * Parses a websocket message holding a JSON array of events and routes each event by its type
 * string to album, family or storage updates. onEvent drops the whole message until PhotoManager
 * reports it is prepared. It skips events whose device description equals PhotoManager's user
 * agent and turns each remaining element into a WebSocketEventDto for handleEvent. Each handler
 * first checks the event's group, so a type is acted on only for its matching group. Any exception
 * stops the rest of the array and is only logged.
 */
package com.evsatro.cloudikephotos.features.websocket

import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.family.FamilyManager
import com.evsatro.cloudikephotos.core.user.UserManager
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper
import com.evsatro.cloudikephotos.features.albums.AlbumsInternal
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto
import com.evsatro.cloudikephotos.features.websocket.data.EventGroup
import com.evsatro.cloudikephotos.features.websocket.data.WebSocketEventDto
import com.evsatro.cloudikephotos.features.websocket.handlers.AlbumOperationDoneHandler
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

class WebSocketEventHandlerImpl(
    private val isMyOwn: Boolean = true,
    private val albumsInternal: AlbumsInternal,
    private val albumsFamilyInternal: AlbumsInternal,
    private val familyManager: FamilyManager,
    private val userManager: UserManager,
    private val eventManager: EventManager,
    private val logger: LoggerWrapper,
) : WebSocketEventHandler {

    /**
     * Built once with both album features; handleEvent forwards operation-done events to it
     * without checking the group.
     */
    private val albumOperationDoneHandler = AlbumOperationDoneHandler(
        albumsInternal,
        albumsFamilyInternal
    )

    companion object {
        private const val STORAGE_INFO = "storage_info"

        private const val PHOTOS_ALBUM_CREATE = "photos_album_created"
        private const val PHOTOS_ALBUM_CHANGED = "photos_album_changed"
        private const val PHOTOS_ALBUM_DELETE = "photos_album_deleted"
        private const val PHOTOS_ALBUM_SHARED = "photos_album_shared"

        private const val PHOTOS_ALBUM_OPERATION_DONE = "photos_album_operation_done"

        private const val LINK_CREATED = "link_created"
        private const val LINK_DELETED = "link_deleted"

        private const val SHARE_INVITATION_SENT = "share_invitation_sent"
        private const val SHARE_INVITATION_ACCEPTED = "share_invitation_accepted"
        private const val SHARE_INVITATION_DECLINED = "share_invitation_declined"
        private const val SHARE_INVITATION_REVOKED = "share_invitation_revoked"

        private const val FAMILY_USER_JOINED = "family_user_joined"
        private const val FAMILY_MEMBER_REVOKED = "family_member_revoked"
        private const val FAMILY_MEMBER_LEFT = "family_member_left"

        private const val FAMILY_CREATED = "family_created"
        private const val FAMILY_DELETED = "family_deleted"

        private const val FAMILY_ALBUM_ITEMS_CHANGED = "photos_album_created"

        private const val TAG = "WebSocketHandler"
    }

    /**
     * Any group other than PHOTOS or FAMILY throws here, and the catch in onEvent logs it and
     * stops the remaining events of that message.
     */
    private fun getAlbumFeature(group: EventGroup): AlbumsInternal = when (group) {
        EventGroup.PHOTOS -> albumsInternal
        EventGroup.FAMILY -> albumsFamilyInternal
        else -> throw Exception("Wrong group for album event")
    }

    /**
     * Types without a branch are only logged as a warning, so an unknown type does not stop the
     * batch.
     */
    private fun handleEvent(dto: WebSocketEventDto) = when (dto.type) {
        FAMILY_USER_JOINED, FAMILY_MEMBER_REVOKED, FAMILY_MEMBER_LEFT -> handleFamilyMembershipChanged(
            dto
        )

        FAMILY_CREATED -> handleFamilyChanged(dto)
        FAMILY_DELETED -> handleFamilyDeleted(dto)

        // Creation and change take the same path: the resource is read as an AlbumDto and passed
        // to updateAlbum.
        PHOTOS_ALBUM_CHANGED, PHOTOS_ALBUM_CREATE -> handleAlbumUpdated(dto)
        PHOTOS_ALBUM_DELETE -> handleAlbumDeleted(dto)
        STORAGE_INFO -> handleStorageInfo(dto)
        PHOTOS_ALBUM_OPERATION_DONE -> albumOperationDoneHandler.onEvent(dto)

        else -> logger.logW(TAG, "There is no handler for event with type - '${dto.type}'")
    }

    private fun handleFamilyChanged(event: WebSocketEventDto) {
        if (event.group != EventGroup.FAMILY) return
        familyManager.reloadFamily()
    }

    /**
     * Joins, revocations and departures lead to the same family reload as family creation.
     */
    private fun handleFamilyMembershipChanged(event: WebSocketEventDto) {
        if (event.group != EventGroup.FAMILY) return
        familyManager.reloadFamily()
    }

    private fun handleFamilyDeleted(event: WebSocketEventDto) {
        if (event.group != EventGroup.FAMILY) return
        familyManager.operations.clearFamily()
    }

    /**
     * FILES events return before getAlbumFeature, which would throw for them. The resource is
     * turned back into JSON text so Gson can map it onto AlbumDto.
     */
    private fun handleAlbumUpdated(event: WebSocketEventDto) {
        if (event.group == EventGroup.FILES) return
        val feature = getAlbumFeature(event.group)
        val json = event.resource.toString()
        val albumDto = Gson().fromJson(json, AlbumDto::class.java)
        feature.updateAlbum(albumDto)
    }

    private fun handleAlbumDeleted(event: WebSocketEventDto) {
        if (event.group == EventGroup.FILES) return
        val feature = getAlbumFeature(event.group)
        // The JSON key is the name of AlbumDto's id property, and getString throws if that key is
        // absent.
        val albumId = event.resource.getString(AlbumDto::id.name)
        feature.deleteAlbumLocally(albumId)
    }

    /**
     * Both sizes must be present as numbers or getLong throws. After the quota is stored, a
     * LowCloudStorageEvent with false is pushed.
     */
    private fun handleStorageInfo(event: WebSocketEventDto) {
        if (event.group != EventGroup.FILES) return
        val quotaSize = event.resource.getLong("quota_size")
        val homeStorageSize = event.resource.getLong("home_storage_size")
        userManager.setQuotaSize(quotaSize, homeStorageSize)
        eventManager.pushEvent(InternalEvent.LowCloudStorageEvent(false))
    }

    override fun onEvent(json: String) {
        if (!PhotoManager.isPreparedToWork) {
            logger.logW(TAG, "PhotoManager is not prepared to work")
            return
        }
        try {
            logger.logW(TAG, "Get web socket event list")
            // Every element must be a JSON object; otherwise getJSONObject throws into the catch
            // below.
            val jsonArray = JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                val elem = jsonArray.getJSONObject(i)
                // A 401 error entry throws inside the try, so no later element is handled; in a
                // message of three events where the second carries a 401, only the first event
                // runs.
                if (elem.has("_error") && elem.getJSONObject("_error").getInt("status") == 401) {
                    logger.logW(TAG, "Unauthorized received")
                    throw Exception("Unauthorized received")
                }
                // Events sent from this device itself are skipped
                if (elem.getString("device_description") == PhotoManager.userAgent) {
                    logger.logW(
                        TAG,
                        "The received event was created by the current intended prospect."
                    )
                    continue
                }
                // Reaching here requires a device_description field, because getString above
                // throws when it is missing.
                val dto = WebSocketEventDto.createFrom(elem)
                logger.logI(TAG, "Event handling with type - ${dto.type}")
                handleEvent(dto)
            }
        } catch (e: Throwable) {
            logger.logE(TAG, "Error while reading websocket message.", e)
        }
    }
}
