// Stands in for the app's server endpoint: an HTTP/1.1 server on a loopback port (java.net.ServerSocket) serving the
// API of Backend.kt, plus the SignalR hub (JSON protocol over WebSocket) on the same port that pushes NEW_ORDERS.
// Standalone: java -cp <kotlin-stdlib>:<gson>:<classes> backend.BackendServerKt [port]
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class BackendServer private constructor(val backend: Backend, private val server: ServerSocket) {
    val port: Int get() = server.localPort
    val url = "http://127.0.0.1:${server.localPort}/"
    private val hubPath = URI(backend.text.getValue("signal_r_port").format(url)).path
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val hubs = CopyOnWriteArrayList<Hub>()

    /** The drivers whose app holds an open hub connection (handshake done). */
    val hubDrivers: List<Int> get() = hubs.map { it.driverId }

    /** Everything the stand-in holds: the seed as changed by the calls, plus `records` (pickups, deliveries, attachments, ...). */
    val state: JsonObject get() = backend.snapshot()

    /** Adds a will-call order to a route and pushes NEW_ORDERS to its driver; returns {orderId, notifiedDrivers}. */
    fun dispatchWillCall(routeId: Int, stopId: Int? = null, deliveryStopId: Int? = null, orderType: String = "CALLIN") =
        backend.dispatchWillCall(routeId, stopId, deliveryStopId, orderType)

    fun stop() {
        server.close()
        sockets.forEach { runCatching { it.close() } }
    }

    private class Hub(val driverId: Int, private val out: OutputStream) {
        fun send(opcode: Int, payload: ByteArray) = synchronized(out) {
            val n = payload.size
            out.write(0x80 or opcode)
            when {
                n < 126 -> out.write(n)
                n < 65536 -> out.write(byteArrayOf(126, (n shr 8).toByte(), n.toByte()))
                else -> out.write(byteArrayOf(127, 0, 0, 0, 0, (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte()))
            }
            out.write(payload)
            out.flush()
        }
        fun record(json: String) = send(1, (json + "\u001e").toByteArray())
    }

    private fun start(): BackendServer {
        backend.url = url
        backend.push = { driverId, message ->
            val frame = obj("type" to 1, "target" to "SendMessage", "arguments" to listOf(obj("message" to message))).toString()
            hubs.filter { it.driverId == driverId }.forEach { runCatching { it.record(frame) } }
        }
        thread(isDaemon = true, name = "backend-accept") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: continue
                sockets += s
                thread(isDaemon = true) { runCatching { s.use { serve(it) } }; sockets -= s }
            }
        }
        thread(isDaemon = true, name = "backend-hub-ping") {
            while (!server.isClosed) {
                Thread.sleep(15_000)
                hubs.forEach { runCatching { it.record("""{"type":6}""") } }
            }
        }
        return this
    }

    private fun serve(s: Socket) {
        s.soTimeout = 60_000
        val input = s.getInputStream().buffered()
        val out = s.getOutputStream()
        while (true) {
            val head = try { readHead(input) } catch (e: SocketTimeoutException) { null } ?: return
            val lines = head.split("\r\n")
            val (method, target) = lines[0].split(" ").let { it[0] to it[1] }
            val headers = lines.drop(1).filter { ':' in it }.associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val path = target.substringBefore('?')
            val query = target.substringAfter('?', "").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8").lowercase() to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val authorization = headers["authorization"]
            if (headers["upgrade"].equals("websocket", true)) return hub(s, input, out, headers, path, authorization)
            if (headers["expect"].equals("100-continue", true)) out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray())
            // Only a Content-Length body is read. A chunked request body is not decoded here,
            // although an HTTP/1.1 server must accept one.
            val body = String(input.readNBytes(headers["content-length"]?.toInt() ?: 0), Charsets.UTF_8)
            val (status, json) = when {
                method == "POST" && path == "/stub/dispatch/will-call" -> try {
                    val b = JsonParser.parseString(body.ifBlank { "{}" }).asJsonObject
                    200 to dispatchWillCall(b.int("routeId") ?: throw ApiError(400, "routeId is required."), b.int("stopId"), b.int("deliveryStopId"),
                        b.str("orderType") ?: "CALLIN")
                } catch (e: ApiError) { e.status to obj("error" to e.message) }
                method == "GET" && path == "/stub/state" -> 200 to state
                else -> backend.handle(method, path, query, authorization, body)
            }
            val bytes = json.toString().toByteArray()
            out.write(("HTTP/1.1 $status ${REASONS[status] ?: "Error"}\r\nContent-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\n\r\n").toByteArray())
            out.write(bytes)
            out.flush()
            if (headers["connection"].equals("close", true)) return
        }
    }

    private fun readHead(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        var last = 0
        while (last != 0x0d0a0d0a) {
            val c = input.read()
            if (c < 0) return null
            buf.write(c)
            last = (last shl 8) or c
        }
        return buf.toString(Charsets.ISO_8859_1.name()).trimEnd()
    }

    /** WebSocket upgrade, then the SignalR JSON protocol: handshake, invocations answered with completions, pings and close. */
    private fun hub(s: Socket, input: InputStream, out: OutputStream, headers: Map<String, String>, path: String, authorization: String?) {
        val key = headers["sec-websocket-key"]
        val driverId = backend.userOf(authorization)?.takeIf { it != 0 }
        if (path != hubPath || key == null || driverId == null) {
            val status = if (path != hubPath) 404 else if (key == null) 400 else 401
            out.write("HTTP/1.1 $status ${REASONS[status]}\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return out.flush()
        }
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        out.flush()
        // With the read timeout off, a hub client that goes silent is kept until its socket
        // closes. A SignalR server on ASP.NET Core drops a client that sends nothing within its
        // client timeout, which is 30 seconds by default.
        s.soTimeout = 0
        val hub = Hub(driverId, out)
        val message = ByteArrayOutputStream()
        val text = StringBuilder()
        try {
            while (true) {
                val b0 = input.read()
                val b1 = input.read()
                if (b0 < 0 || b1 < 0) return
                var length = (b1 and 0x7f).toLong()
                if (length >= 126) length = input.readNBytes(if (length == 126L) 2 else 8).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
                val mask = if (b1 and 0x80 != 0) input.readNBytes(4) else null
                val data = input.readNBytes(length.toInt())
                if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (b0 and 0x0f) {
                    8 -> return hub.send(8, data.copyOf(minOf(2, data.size)))
                    9 -> hub.send(10, data)
                    0, 1, 2 -> {
                        message.write(data)
                        if (b0 and 0x80 == 0) continue
                        text.append(message.toString(Charsets.UTF_8.name()))
                        message.reset()
                    }
                }
                while ('\u001e' in text) {
                    val record = text.substring(0, text.indexOf('\u001e'))
                    text.delete(0, record.length + 1)
                    val m = JsonParser.parseString(record).asJsonObject
                    when {
                        hub !in hubs -> if (m.str("protocol") == "json") hub.record("{}").also { hubs += hub }
                            else return hub.record(obj("error" to "Requested protocol '${m.str("protocol")}' is not available.").toString())
                        // Every invocation that carries an invocationId is answered at once with a
                        // null result, whatever its target, and no hub method runs. A SignalR
                        // server runs the hub method that the target names and completes with that
                        // method's result, or with an error when no such method exists.
                        m.int("type") == 1 -> m.str("invocationId")?.let { hub.record(obj("type" to 3, "invocationId" to it, "result" to null).toString()) }
                        m.int("type") == 7 -> return hub.send(8, byteArrayOf(0x03, 0xE8.toByte()))
                    }
                }
            }
        } finally {
            hubs -= hub
        }
    }

    companion object {
        private val REASONS = mapOf(101 to "Switching Protocols", 200 to "OK", 400 to "Bad Request", 401 to "Unauthorized",
            404 to "Not Found", 500 to "Internal Server Error")

        /** Starts the stand-in on 127.0.0.1:[port] (0 = any free port). Paths are relative to the working directory (the project root). */
        fun start(
            port: Int = 0,
            seed: String = System.getProperty("backend.seed", "stubs/backend/seed.json"),
            strings: String = System.getProperty("backend.strings", "src/main/res/values/strings.xml")
        ): BackendServer = BackendServer(Backend(seed, strings), ServerSocket(port, 50, InetAddress.getLoopbackAddress())).start()
    }
}

fun main(args: Array<String>) {
    val server = BackendServer.start(args.getOrNull(0)?.toInt() ?: 0)
    println(server.url)
    Thread.currentThread().join()
}
