package com.briberen.app.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * One WebSocket to the server's realtime endpoint, speaking JSON text frames: the server sends
 * session.ready on open, answers ping with pong and notification.delivered with ack, and pushes
 * notification.created, notification.read, catalog.changed, sessions.changed and error events.
 */
class BriberenRealtimeClient(
    private val okHttpClient: OkHttpClient
) {
    interface Listener {
        val recipientId: String
        fun onConnecting()
        fun onSessionReady(projectId: String, serverTime: String)
        fun onNotificationCreated(notification: NotificationRecord)
        fun onNotificationRead(notificationId: String, readAt: String?)
        fun onPong(serverTime: String)
        fun onAck(event: String, id: String)
        fun onProtocolError(message: String)
        fun onCatalogChanged()
        fun onSessionsChanged()
        fun onHandshakeFailure(statusCode: Int)
        fun onClosed(code: Int, reason: String)
        fun onFailure(message: String)
    }

    // Notifications in events are the same JSON objects as in the REST API and parse the same way.
    private val api = BriberenApi(okHttpClient)

    @Volatile
    private var webSocket: WebSocket? = null

    // Each connect gets a new token; callbacks of a socket that is no longer current are dropped.
    @Volatile
    private var current: Any? = null

    fun connect(url: String, userToken: String, projectId: String, listener: Listener) {
        disconnect()
        listener.onConnecting()
        val target = url.trim()
            .replaceFirst("wss://", "https://")
            .replaceFirst("ws://", "http://")
            .toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("projectId", projectId)
            ?.build()
        if (target == null) {
            listener.onFailure("Некорректный адрес WebSocket.")
            return
        }
        val connection = Any()
        current = connection
        val request = Request.Builder()
            .url(target)
            .header("Authorization", "Bearer $userToken")
            .build()
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            private fun isCurrent() = current === connection

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (isCurrent()) dispatch(text, listener)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (isCurrent()) listener.onClosed(code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!isCurrent()) return
                if (response != null) {
                    listener.onHandshakeFailure(response.code)
                } else {
                    listener.onFailure(t.message ?: "Realtime-соединение оборвалось.")
                }
            }
        })
    }

    fun disconnect() {
        current = null
        webSocket?.close(1000, null)
        webSocket = null
    }

    fun sendPing() {
        webSocket?.send(JSONObject().put("type", "ping").toString())
    }

    fun sendDelivered(notificationId: String) {
        webSocket?.send(
            JSONObject()
                .put("type", "notification.delivered")
                .put("id", notificationId)
                .toString()
        )
    }

    /**
     * Frames that are not JSON, malformed events and unknown types are ignored.
     */
    private fun dispatch(text: String, listener: Listener) {
        val event = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (event.optString("type")) {
            "session.ready" -> listener.onSessionReady(event.optString("projectId"), event.optString("serverTime"))
            "pong" -> listener.onPong(event.optString("serverTime"))
            "ack" -> listener.onAck(event.optString("event"), event.optString("id"))
            "notification.created" -> runCatching { api.parseNotification(event.getJSONObject("notification")) }
                .getOrNull()
                ?.let(listener::onNotificationCreated)
            "notification.read" -> event.optString("id").takeIf { it.isNotBlank() }?.let { id ->
                listener.onNotificationRead(id, if (event.isNull("readAt")) null else event.optString("readAt").ifBlank { null })
            }
            "catalog.changed" -> listener.onCatalogChanged()
            "sessions.changed" -> listener.onSessionsChanged()
            "error" -> listener.onProtocolError(event.optString("message"))
        }
    }
}
