/*
 * Keeps one WebSocket subscription to the backend and ties it to whether any activity is started,
 * using the activity lifecycle callbacks as the on/off switch when reconnectEnabled is set.
 * connect opens the socket and watches network state so a dropped socket is reopened when the
 * network returns, while disconnect closes it and records the time. On open, the token, event
 * groups and last disconnect time are sent so the server can report changes since then. Incoming
 * JSON arrays are routed by group to the file and photo handlers, and a 401 error logs the user
 * out. webSocket, lastDisconnectTime and startedActivityCount are shared by all these callbacks.
 */
package com.evsatro.evsatro.websocket

import android.app.Activity
import android.app.Application
import android.os.Bundle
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
import events.PhotosEvent
import events.PhotosItemUpdatedEvent
import events.PhotosItemsMovedIntoTrashEvent
import events.PhotosOperationDoneEvent
import network.HttpLogger
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import runtime.AppRuntime
import java.net.HttpURLConnection

object WebSocketManager : WebSocketListener(), Application.ActivityLifecycleCallbacks {

    private const val TAG = "WebSocketMgr"

    @Volatile
    var webSocket: WebSocket? = null

    @Volatile
    var reconnectEnabled: Boolean = false

    var startedActivityCount: Int = 0

    var lastDisconnectTime = 0L

    var connectionDisposable: io.reactivex.disposables.Disposable? = null
    val subscribeUrl by lazy {
        val backendUrl = AppRuntime.getBaseUrl()
        val schemeEnd = backendUrl.indexOf("://")
        // An https backend is reached over wss, a plain http one over ws.
        val scheme = if (backendUrl.startsWith("https")) "wss" else "ws"
        (if (schemeEnd != -1) backendUrl.replaceRange(0, schemeEnd, scheme) else backendUrl) + "/subscribe/"
    }
    /**
     * Built once from ApiClient.client, so it shares that client's settings, with full request and
     * response body logging added.
     */
    val okHttpClient by lazy {
        val builder = ApiClient.client.newBuilder()
        builder.addInterceptor(HttpLoggingInterceptor(HttpLogger()).also {
            it.level = HttpLoggingInterceptor.Level.BODY
        })
        builder.build()
    }

    fun connect() {
        logVerbose(TAG, "Connecting to $subscribeUrl")
        val requestBuilder = Request.Builder()
        requestBuilder.url(subscribeUrl)
        requestBuilder.header("User-Agent", CommonUtils.getUserAgent())
        val request = requestBuilder.build()
        val client = okHttpClient
        // The upgrade call runs over HTTP/1.1 with the WebSocket handshake headers.
        val socket = client.newWebSocket(request, this)
        // Stored before the handshake completes, so onFailure can match it and the network watcher
        // sees a non-null socket while connecting.
        webSocket = socket

        // The previous network subscription is dropped first so that repeated connect calls do not
        // stack watchers, each of which could call connect.
        connectionDisposable?.dispose()
        connectionDisposable = FileManager.manager.networkCondition.subscribe { networkState: NetworkStateOnSubs.NetworkState ->
            if (reconnectEnabled) {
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
            // 1000 is the normal-closure code. The time is recorded only when a socket existed,
            // and clearing the field lets a later connect start fresh.
            it.close(1000, "App goes to background")
            lastDisconnectTime = System.currentTimeMillis()
            webSocket = null
        }
    }

    fun dispatchPhotosEvent(event: PhotosEvent) {
        PhotosHelper.handleTimelineEvent(event)
    }

    override fun onOpen(socket: WebSocket, response: Response) {
        //Get changes after last disconnect.
        if (lastDisconnectTime == 0L) lastDisconnectTime = System.currentTimeMillis()
        logVerbose(TAG, "Last disconnect was at $lastDisconnectTime")
        val token = Prefs.getToken().toString()
        val sb = StringBuilder()
        // Built by hand, so the token is inserted as is into the JSON string. Example: {"token":
        // "abc", "event_groups": ["fs", "photos", "family"], "timestamp": 1234}.
        sb.append("""{"token": "$token", "event_groups": ["fs", "photos", "family"]""")
        sb.append(if (lastDisconnectTime != 0L) """, "timestamp": $lastDisconnectTime}""" else "}")
        val sendMsg = sb.toString()
        logDebug(TAG, "onOpen sendMsg = ${sendMsg.replace(token, "***")}")

        // Queued as a text frame; the socket closes with 1001 if its 16 MiB queue would overflow.
        socket.send(sendMsg)
    }

    override fun onMessage(socket: WebSocket, text: String) {
        logVerbose(TAG, "Message received: socket: $socket; message: '$text'")
        // An empty batch is skipped before any parsing.
        if (text == "[]") return

        var photosItemUpdated: JSONObject? = null

        val jsonArray: JSONArray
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
                    // A 401 in any element logs out and stops at once, so later elements and the
                    // photo event below are not handled.
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        App.instance.logOut()
                        logWarning("MessageDispatcher", "Unauthorized. Logging out", null)
                        return
                    }
                    else -> {
                        // nothing
                    }
                }
            }

            if (json.has("group") && json.has("type")) {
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
                                // Only the last matching element is kept. With photos_item_updated
                                // and then photos_operation_done in one batch, only a
                                // PhotosOperationDoneEvent is dispatched.
                                photosItemUpdated = json
                            }
                        }

                        // The whole message text is passed, once for each photos or family element
                        // in it.
                        PhotoManager.webSocketEventHandler.onEvent(text)
                    }
                }
            }
        }

        // The group of the kept element, "photos" or "family", goes into the event sent to the
        // timeline handler.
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

    override fun onClosing(socket: WebSocket, code: Int, reason: String) {
        logVerbose(TAG, "onClosing socket: $socket; code: $code; reason: $reason")
        // A close started by the server is followed by a new connect while the app is in the
        // foreground.
        if (startedActivityCount > 0 && reconnectEnabled) {
            connect()
        }
    }

    override fun onClosed(socket: WebSocket, code: Int, reason: String) {
        logVerbose(TAG, "onClosed socket: $socket; code: $code; reason: $reason")
        // This time becomes the timestamp sent by the next onOpen.
        lastDisconnectTime = System.currentTimeMillis()
    }

    override fun onFailure(socket: WebSocket, t: Throwable, response: Response?) {
        logError(TAG, "onFailure! socket: $socket; response: $response", t)
        // A socket that is no longer the current one is ignored.
        if (socket !== webSocket) return
        webSocket = null
        lastDisconnectTime = System.currentTimeMillis()
        // A handshake the server rejected is not retried at once, and nothing reconnects in background.
        if (response == null && startedActivityCount > 0 && reconnectEnabled && ApiClient.isNetworkAvailable()) connect()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    /**
     * The check runs before the increment, so only the change from zero to one started activities
     * counts as entering the foreground.
     */
    override fun onActivityStarted(activity: Activity) {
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
        // The decrement comes first, so reaching zero marks the last started activity stopping.
        startedActivityCount -= 1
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
