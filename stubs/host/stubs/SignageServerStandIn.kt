// Stand-in for the signage server the player registers with, is paired by and is commanded by
// (a host these machines lack): an HTTP server on 127.0.0.1 keeping screens in memory and answering
// ScreenzaApi's endpoints. The operator's side is the plain methods below.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.Closeable
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class SignageServerStandIn : Closeable {
    class Screen(
        val id: String,
        val authToken: String,
        val pairingCode: String,
        val name: String?,
        val orientation: String,
    ) {
        @Volatile var paired = false
        @Volatile var displayMode = "playlist"
        @Volatile var manifestVersion = "1"
        @Volatile var removed = false
        val commands = CopyOnWriteArrayList<String>()
    }

    private val gson = Gson()
    private val random = SecureRandom()
    private val server = MockWebServer()
    private val screensByToken = ConcurrentHashMap<String, Screen>()

    /** Screens in the order they registered. */
    val screens = CopyOnWriteArrayList<Screen>()
    val heartbeats = CopyOnWriteArrayList<JsonObject>()
    val logs = CopyOnWriteArrayList<JsonObject>()
    /** "METHOD path -> status" for every request answered. */
    val requests = CopyOnWriteArrayList<String>()

    /**
     * Endpoint name (register, poll-pairing, screen-status, manifest, heartbeat, logs) to the HTTP
     * status it answers with instead, while set: a server fault.
     */
    val failures = ConcurrentHashMap<String, Int>()

    /** Endpoint name to how many of its requests are still answered before the next one fails with 500, once. */
    val faultAfter = ConcurrentHashMap<String, Int>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val response = answer(request)
                requests += "${request.method} ${request.path} -> ${response.status.substringAfter(' ')}"
                return response
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The base URL the player's server setting points at. */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"

    fun pair(pairingCode: String, displayMode: String = "playlist") {
        val screen = screens.first { it.pairingCode == pairingCode }
        screen.displayMode = displayMode
        screen.paired = true
    }

    fun setManifestVersion(screenId: String, version: String) {
        screen(screenId).manifestVersion = version
    }

    fun queueCommand(screenId: String, command: String) {
        screen(screenId).commands += command
    }

    fun remove(screenId: String) {
        screen(screenId).removed = true
    }

    fun screen(screenId: String): Screen = screens.first { it.id == screenId }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val segments = path.trim('/').split('/')
        if (request.method == "GET" && segments.size == 2 && segments[0] == "display") {
            return MockResponse().setHeader("Content-Type", "text/html")
                .setBody("<html><body><h1>Display ${segments[1]}</h1></body></html>")
        }
        val endpoint = when {
            path == "/api/device/register" -> "register"
            path == "/api/device/poll-pairing" -> "poll-pairing"
            path == "/api/device/screen-status" -> "screen-status"
            segments.size == 3 && segments[0] == "display" && segments[2] == "manifest" -> "manifest"
            segments.size == 4 && segments[3] == "heartbeat" -> "heartbeat"
            segments.size == 4 && segments[3] == "logs" -> "logs"
            else -> return json(404, mapOf("ok" to false, "error" to "not found"))
        }
        faultAfter.computeIfPresent(endpoint) { _, left -> left - 1 }
        if (faultAfter.remove(endpoint, -1)) return json(500, mapOf("ok" to false, "error" to "server fault"))
        failures[endpoint]?.let { return json(it, mapOf("ok" to false, "error" to "server fault")) }
        if (endpoint == "register") return register(request)

        val screen = request.requestUrl!!.queryParameter("t")?.let { screensByToken[it] }
            ?: return json(401, mapOf("ok" to false, "error" to "unauthorized"))
        if (endpoint in setOf("manifest", "heartbeat", "logs") && segments[segments.size - 2] != screen.id) {
            return json(404, mapOf("ok" to false, "error" to "screen not found"))
        }
        return when (endpoint) {
            "poll-pairing" -> json(200, mapOf(
                "ok" to true,
                "paired" to screen.paired,
                "pairingCode" to screen.pairingCode,
                "screenId" to screen.id,
                "displayUrl" to if (screen.paired) "/display/${screen.id}" else null,
                "displayMode" to if (screen.paired) screen.displayMode else null,
            ))
            "screen-status" -> json(200, mapOf(
                "ok" to true,
                "exists" to !screen.removed,
                "screenId" to screen.id,
                "status" to if (screen.paired) "paired" else "pending",
                "paired" to screen.paired,
            ))
            "manifest" -> json(200, mapOf(
                "ok" to true,
                "manifest" to mapOf(
                    "screenId" to screen.id,
                    "version" to screen.manifestVersion,
                    "pollingSeconds" to 15,
                    "displayMode" to screen.displayMode,
                ),
            ))
            "heartbeat" -> {
                heartbeats += body(request)
                val commands = screen.commands.toList()
                screen.commands.removeAll(commands.toSet())
                json(200, mapOf("ok" to true, "commands" to commands))
            }
            else -> {
                logs += body(request)
                json(200, mapOf("ok" to true))
            }
        }
    }

    private fun register(request: RecordedRequest): MockResponse {
        val sent = body(request)
        val number = screens.size + 1
        val screen = Screen(
            id = "screen-$number",
            authToken = List(32) { HEX[random.nextInt(HEX.length)] }.joinToString(""),
            pairingCode = List(6) { CODE[random.nextInt(CODE.length)] }.joinToString(""),
            name = sent.get("name")?.takeIf { it.isJsonPrimitive }?.asString,
            orientation = sent.get("orientation")?.asString ?: "landscape",
        )
        screens += screen
        screensByToken[screen.authToken] = screen
        return json(200, mapOf(
            "ok" to true,
            "screen" to mapOf(
                "id" to screen.id,
                "pairing_code" to screen.pairingCode,
                "auth_token" to screen.authToken,
                "status" to "pending",
                "name" to screen.name,
                "orientation" to screen.orientation,
                "created_at" to java.time.Instant.now().toString(),
            ),
        ))
    }

    private fun body(request: RecordedRequest): JsonObject =
        gson.fromJson(request.body.readUtf8(), JsonObject::class.java) ?: JsonObject()

    private fun json(code: Int, body: Map<String, Any?>) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(gson.toJson(body))

    private companion object {
        const val HEX = "0123456789abcdef"
        const val CODE = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
