package com.evsatro.evsatro.websocket

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.t_2
import androidx.fragment.app.x_2
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.ApiClient
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.tool.logWarning
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.util.NetworkStateOnSubs
import com.evsatro.cloudikephotos.PhotoManager
import config.AppRuntime
import events.PhotosEvent
import events.PhotosItemUpdatedEvent
import events.PhotosItemsMovedIntoTrashEvent
import events.PhotosOperationDoneEvent
import gg.a_2
import gg.b_2
import network.HttpLogger
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import wf.c0_2
import wf.m_2
import wf.u_2
import wf.v_2
import wf.w_2
import wf.y
import java.net.HttpURLConnection
import java.util.Collections
import java.util.Random

object WebSocketManager : t_2(), Application.ActivityLifecycleCallbacks {

    private const val TAG = "WebSocketMgr"

    @Volatile
    var webSocket: b_2? = null

    @Volatile
    var reconnectEnabled: Boolean = false

    var startedActivityCount: Int = 0

    var lastDisconnectTime = 0L

    var connectionDisposable: vd.b_2? = null
    val subscribeUrl by lazy {
        val backendUrl = AppRuntime.backendUrl()
        val schemeEnd = backendUrl.indexOf("://")
        (if (schemeEnd != -1) backendUrl.replaceRange(0, schemeEnd, "wss") else backendUrl) + "/subscribe/"
    }
    val okHttpClient by lazy {
        val builder = u_2.b_2(ApiClient.client)
        builder.a(HttpLoggingInterceptor(HttpLogger()).also {
            it.c = HttpLoggingInterceptor.Level.BODY
        })
        u_2(builder)
    }

    fun connect() {
        logVerbose(TAG, "Connecting to $subscribeUrl")
        val requestBuilder = w_2.a_2()
        requestBuilder.e(subscribeUrl)
        requestBuilder.c.a("User-Agent", CommonUtils.getUserAgent())
        val request = requestBuilder.a()
        val client = okHttpClient
        val socket = b_2(request, this, Random(), client.P)

        // The upgrade call runs without an event listener and over HTTP/1.1 only
        val clientBuilder = u_2.b_2(client)
        clientBuilder.g = x_2(m_2.a, 28)
        // The protocol list must hold http/1.1, or h2_prior_knowledge alone, and no http/1.0 or
        // null; SPDY_3 is removed.
        val protocols = ArrayList<Protocol?>(b_2.v)
        if (!protocols.contains(Protocol.H2_PRIOR_KNOWLEDGE) && !protocols.contains(Protocol.HTTP_1_1)) {
            throw IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: $protocols")
        }
        if (protocols.contains(Protocol.H2_PRIOR_KNOWLEDGE) && protocols.size > 1) {
            throw IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: $protocols")
        }
        if (protocols.contains(Protocol.HTTP_1_0)) {
            throw IllegalArgumentException("protocols must not contain http/1.0: $protocols")
        }
        if (protocols.contains(null)) {
            throw IllegalArgumentException("protocols must not contain null")
        }
        protocols.remove(Protocol.SPDY_3)
        clientBuilder.c = Collections.unmodifiableList(protocols)
        val upgradeClient = u_2(clientBuilder)

        // Handshake request headers
        val upgradeRequestBuilder = w_2.a_2(socket.a)
        upgradeRequestBuilder.c.d("Upgrade", "websocket")
        upgradeRequestBuilder.c.d("Connection", "Upgrade")
        upgradeRequestBuilder.c.d("Sec-WebSocket-Key", socket.e)
        // Version 13 is the only one the WebSocket handshake defines.
        upgradeRequestBuilder.c.d("Sec-WebSocket-Version", "13")
        val upgradeRequest = upgradeRequestBuilder.a()
        val call = v_2.d(upgradeClient, upgradeRequest, true)
        socket.f = call
        call.a(a_2(socket, upgradeRequest))
        // Set before the handshake finishes, so the network listener below sees a socket and does
        // not connect a second time.
        webSocket = socket

        // Disposing the previous subscription keeps a single network listener across repeated
        // connects.
        connectionDisposable?.dispose()
        connectionDisposable = FileManager.manager.networkCondition.m { networkState: NetworkStateOnSubs.NetworkState ->
            if (reconnectEnabled) {
                // Reconnects only while no socket is held and the network reports connected.
                if (webSocket == null && networkState.connected) {
                    connect()
                }
            }
        }
    }

    fun disconnect() {
        logVerbose(TAG, "Disconnecting from web socket")
        connectionDisposable?.dispose()
        webSocket?.let {
            // 1000 is a normal closure.
            it.b(1000, "App goes to background")
            // Recorded so the next open asks for changes since this moment.
            lastDisconnectTime = System.currentTimeMillis()
            webSocket = null
        }
    }

    fun dispatchPhotosEvent(event: PhotosEvent) {
        PhotosHelper.handleTimelineEvent(event)
    }

    override fun z(socket: b_2, response: y?) {
        //Get changes after last disconnect.
        if (lastDisconnectTime == 0L) lastDisconnectTime = System.currentTimeMillis()
        logVerbose(TAG, "Last disconnect was at $lastDisconnectTime")
        val token = Prefs.token()
        val sb = StringBuilder()
        sb.append("""{"token": "$token", "event_groups": ["fs", "photos", "family"]""")
        sb.append(if (lastDisconnectTime != 0L) """, "timestamp": $lastDisconnectTime}""" else "}")
        val sendMsg = sb.toString()
        // The token is masked so it never reaches the log.
        logDebug(TAG, "onOpen sendMsg = ${sendMsg.replace(token, "***")}")

        // Queue the message as a text frame; close if the 16 MiB queue limit would be exceeded
        val message = ByteString.i(sendMsg)
        synchronized(socket) {
            if (!socket.s && !socket.o) {
                val queueSize = socket.n
                val bytes = message.b
                // 16777216 is 16 × 1024 × 1024. The check runs before the add, so the queued byte
                // count never exceeds that limit; 1001 is the close code used instead.
                if (bytes.size + queueSize > 16777216L) {
                    socket.b(1001, null)
                } else {
                    socket.n = queueSize + bytes.size
                    socket.m.add(b_2.c_2(message))
                    socket.j?.execute(socket.g)
                }
            }
        }
    }

    override fun y(socket: b_2?, text: String?) {
        logVerbose(TAG, "Message received: socket: $socket; message: '$text'")
        // An empty batch returns before any parsing.
        if (text == "[]") return

        var photosItemUpdated: JSONObject? = null

        val jsonArray: JSONArray
        // Unparsable text drops the whole message.
        try {
            jsonArray = JSONArray(text)
        } catch (e: Exception) {
            logError("MessageDispatcher", "Error parsing message", e)
            return
        }

        for (i in 0 until jsonArray.length()) {
            val json = jsonArray.getJSONObject(i)

            if (json.has("_error")) {
                when (json.getJSONObject("_error").getInt("status")) {
                    // A 401 logs out and returns at once, so later elements and the photos
                    // dispatch after the loop are skipped.
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        App.getInstance().logout()
                        logWarning("MessageDispatcher", "Unauthorized. Logging out", null)
                        return
                    }
                    else -> {
                        // nothing
                    }
                }
            }

            if (json.has("group") || json.has("type")) {
                val group = json.getString("group")
                val type = json.getString("type")

                when (group) {
                    "fs" -> {
                        FileManager.wsEventHandler.onEvent(json)
                    }
                    "family",
                    "photos" -> {
                        when (type) {
                            "photos_item_updated",
                            "photos_items_moved_into_trash",
                            "photos_operation_done" -> {
                                // Only the last matching photos element in the array is kept, so a
                                // batch of three updates dispatches a single event, of the last
                                // one's type, after the loop.
                                photosItemUpdated = json
                            }
                        }

                        // The whole message text is passed, once for each photos or family
                        // element, so an array with two such elements hands over the same text
                        // twice.
                        PhotoManager.webSocketEventHandler.onEvent(text)
                    }
                }
            }
        }

        photosItemUpdated?.let { json ->
            val group = json.getString("group")
            val type = json.getString("type")

            when (type) {
                "photos_item_updated" -> {
                    dispatchPhotosEvent(
                        PhotosItemUpdatedEvent(group)
                    )
                }

                "photos_items_moved_into_trash" -> {
                    dispatchPhotosEvent(
                        PhotosItemsMovedIntoTrashEvent(group)
                    )
                }

                "photos_operation_done" -> {
                    dispatchPhotosEvent(
                        PhotosOperationDoneEvent(group)
                    )
                }
            }
        }
    }

    override fun p(socket: b_2?, code: Int, reason: String?) {
        logVerbose(TAG, "onClosing socket: $socket; code: $code; reason: $reason")
        // Reconnects only while at least one activity is started.
        if (startedActivityCount > 0 && reconnectEnabled) {
            connect()
        }
    }

    override fun k(socket: c0_2, code: Int, reason: String) {
        logVerbose(TAG, "onClosed socket: $socket; code: $code; reason: $reason")
        lastDisconnectTime = System.currentTimeMillis()
    }

    override fun q(socket: c0_2, t: Throwable?, response: y?) {
        logError(TAG, "onFailure! socket: $socket; response: $response", t)
        // Cleared so the network listener can reconnect later if no connection is made here.
        webSocket = null
        lastDisconnectTime = System.currentTimeMillis()
        if (ApiClient.isNetworkAvailable()) connect()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        // The count going from 0 to 1 marks the app coming to the foreground.
        if (startedActivityCount == 0) {
            logDebug(TAG, "App goes to foreground")
            if (reconnectEnabled) {
                connect()
            }
        }
        startedActivityCount += 1
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        startedActivityCount -= 1
        // The count returning to 0 marks the app going to the background.
        if (startedActivityCount == 0) {
            logDebug(TAG, "App goes to background")
            if (reconnectEnabled) {
                disconnect()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

}
