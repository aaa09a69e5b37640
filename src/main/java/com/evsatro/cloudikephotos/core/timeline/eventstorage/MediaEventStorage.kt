/*
 * Collects per-photo event counts in memory and hands them out as upload requests. addEvent merges
 * each event into the counter for its photo id. takeCreateReq removes up to CHUNK_SIZE entries and
 * builds one request of item URLs with their counts. As an Iterable, the storage is drained by
 * calling hasEvents and then takeCreateReq until it is empty. Every map access locks on the map,
 * so events can be added from other threads during a drain.
 */
package com.evsatro.cloudikephotos.core.timeline.eventstorage

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.dto.ClientEventDto
import com.evsatro.cloudikephotos.core.rest.dto.ClientEventsCreateReq
import com.evsatro.cloudikephotos.core.timeline.MediaEventType
import com.evsatro.cloudikephotos.core.utils.tagSuffix

import java.util.ArrayList
import java.util.HashMap

class MediaEventStorage(private val isFamily: Boolean) : Iterable<ClientEventsCreateReq> {

    private val TAG = "PhMediaEventStr${tagSuffix(isFamily)}"
    /**
     * Holds at most one counter per photo id, so repeated events for a photo merge into one entry.
     */
    private val eventCounterMap = HashMap<String, MediaEventCounter>()

    fun addEvent(eventType: MediaEventType, photoBackendId: String) {
        Logger.main().v(TAG, "Adding event $eventType for $photoBackendId")
        synchronized(eventCounterMap) {
            val counter = eventCounterMap[photoBackendId]
            val newCounter = when (eventType) {
                MediaEventType.OPEN -> counter.addOpen()
                MediaEventType.VIEW -> counter.addView()
                MediaEventType.SEND -> counter.addSend()
            }
            Logger.main().v(TAG, "${if (counter != null) "Updated" else "New"} counter $newCounter for $photoBackendId")
            eventCounterMap[photoBackendId] = newCounter
        }
    }

    fun clear() {
        synchronized(eventCounterMap) {
            eventCounterMap.clear()
            Logger.main().v(TAG, "Storage was cleared")
        }
    }

    fun hasEvents() = synchronized(eventCounterMap) {
        eventCounterMap.isNotEmpty().also {
            Logger.main().v(TAG, "Has events: $it")
        }
    }

    override fun iterator(): Iterator<ClientEventsCreateReq> = MediaEventIterator(this)

    fun takeCreateReq(): ClientEventsCreateReq {
        val userId = PhotoManager.userId(isFamily)
        // userId is filled in once per call and itemId once per photo; trimEnd avoids a double
        // slash when baseUrl ends in a slash.
        val apiUrl = "${PhotoManager.baseUrl.trimEnd('/')}/api/2/users/{userId}/photos/items/{itemId}"
        val url = apiUrl.replace("{userId}", userId)
        val list = ArrayList<ClientEventDto>()
        synchronized(eventCounterMap) {
            val ids = eventCounterMap.keys
            // Takes a snapshot of the first chunk, since entries are removed while iterating
            for (id in ids.chunked(CHUNK_SIZE).first()) {
                val el = eventCounterMap.remove(id)?.let {
                    val uri = url.replace("{itemId}", id)
                    // Zero tallies become null, so counts of (0, 3, 0) give open=null, view=3,
                    // send=null.
                    val countersDto = ClientEventDto.CountersDto(
                        open = if (it.openCount == 0) null else it.openCount,
                        view = if (it.viewCount == 0) null else it.viewCount,
                        send = if (it.sendCount == 0) null else it.sendCount,
                    )
                    ClientEventDto(uri, countersDto)
                }
                el?.let {
                    list.add(it)
                }
            }
        }
        return ClientEventsCreateReq(list).also {
            Logger.main().v(TAG, "Request was given: $it")
        }
    }

    companion object {
        const val CHUNK_SIZE = 100
    }
}
