/*
 * Contract for objects that receive a parsed websocket event.
 */
package com.evsatro.cloudikephotos.features.websocket.handlers

import com.evsatro.cloudikephotos.features.websocket.data.WebSocketEventDto

interface EventHandler {
    fun onEvent(event: WebSocketEventDto)
}
