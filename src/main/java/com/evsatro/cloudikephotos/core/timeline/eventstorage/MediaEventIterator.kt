/*
 * Adapts the storage to an Iterator: each next takes and removes one chunked request, and
 * iteration stops once the storage is empty.
 */
package com.evsatro.cloudikephotos.core.timeline.eventstorage

import com.evsatro.cloudikephotos.core.rest.dto.ClientEventsCreateReq

class MediaEventIterator(private val storage: MediaEventStorage) : Iterator<ClientEventsCreateReq> {
    override fun hasNext(): Boolean = storage.hasEvents()
    override fun next(): ClientEventsCreateReq = storage.takeCreateReq()
}
