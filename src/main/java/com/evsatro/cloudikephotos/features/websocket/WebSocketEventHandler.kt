/*
 * Contract for consuming one raw websocket message given as JSON text.
 */
package com.evsatro.cloudikephotos.features.websocket

interface WebSocketEventHandler {
    fun onEvent(json: String)
}
