// Stand-in for the SignalR client library com.smartarmenia.dotnetcoresignalrclientjava (no registry serves it):
// HubConnection, WebSocketHubConnectionP2, HubConnectionListener, HubEventListener, HubMessage. A small working
// client of the SignalR JSON hub protocol over OkHttp's WebSocket: it opens the hub URL (http(s) -> ws(s)) with the
// header "Authorization: <authHeader>", sends the handshake {"protocol":"json","version":1}, reports onConnected on
// the server's {} answer, hands every invocation (type 1) to onMessage of each connection listener and to
// onEventMessage of the listeners subscribed to its target, ignores pings (type 6) and closes on type 7.
// Records end with the character \u001e.
package com.smartarmenia.dotnetcoresignalrclientjava

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

class HubMessage(val target: String, val arguments: Array<JsonElement>)

interface HubConnectionListener {
    fun onConnected()
    fun onDisconnected()
    fun onError(exception: Exception?)
    fun onMessage(message: HubMessage?)
}

interface HubEventListener {
    fun onEventMessage(message: HubMessage?)
}

interface HubConnection {
    fun connect()
    fun disconnect()
    fun addListener(listener: HubConnectionListener)
    fun subscribeToEvent(event: String, listener: HubEventListener)
}

class WebSocketHubConnectionP2(private val hubUrl: String, private val authHeader: String) : HubConnection {
    private val listeners = CopyOnWriteArraySet<HubConnectionListener>()
    private val eventListeners = ConcurrentHashMap<String, CopyOnWriteArraySet<HubEventListener>>()
    @Volatile private var socket: WebSocket? = null

    override fun addListener(listener: HubConnectionListener) {
        listeners.add(listener)
    }

    override fun subscribeToEvent(event: String, listener: HubEventListener) {
        eventListeners.getOrPut(event) { CopyOnWriteArraySet() }.add(listener)
    }

    /** Opens the socket unless one is open or opening; after a close or a failure it opens a new one. */
    @Synchronized
    override fun connect() {
        if (socket != null) return
        val request = Request.Builder().url(hubUrl.replaceFirst(Regex("^http", RegexOption.IGNORE_CASE), "ws"))
            .header("Authorization", authHeader).build()
        socket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("{\"protocol\":\"json\",\"version\":1}$RS")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                text.split(RS).filter { it.isNotBlank() }.forEach { record ->
                    val json = JsonParser.parseString(record).asJsonObject
                    when (json.get("type")?.asInt) {
                        null -> json.get("error")?.let { error -> fail(webSocket, Exception(error.asString)) }
                            ?: listeners.forEach { it.onConnected() }
                        1 -> dispatch(json)
                        7 -> {
                            json.get("error")?.let { error -> listeners.forEach { it.onError(Exception(error.asString)) } }
                            webSocket.close(1000, null)
                        }
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (release(webSocket)) listeners.forEach { it.onDisconnected() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                fail(webSocket, t as? Exception ?: Exception(t))
            }
        })
    }

    override fun disconnect() {
        socket?.close(1000, null)
    }

    private fun dispatch(json: JsonObject) {
        val message = HubMessage(json.get("target").asString, json.getAsJsonArray("arguments")?.toList()?.toTypedArray() ?: arrayOf())
        listeners.forEach { it.onMessage(message) }
        eventListeners[message.target]?.forEach { it.onEventMessage(message) }
    }

    private fun fail(webSocket: WebSocket, exception: Exception) {
        webSocket.cancel()
        if (release(webSocket)) listeners.forEach { it.onError(exception) }
    }

    @Synchronized
    private fun release(webSocket: WebSocket): Boolean {
        if (socket !== webSocket) return false
        socket = null
        return true
    }

    private companion object {
        const val RS = "\u001e"
    }
}
