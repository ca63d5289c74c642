// A stand-in for the Pakl backend, which can't be had here: a small working replacement on the
// JDK's HTTP server that serves the calls the app's Api makes, from a state file, for the tests
// and for local runs. Start: see README.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class Backend(state: JSONObject, private val token: String, port: Int = 0) {
    private val waiting = state.optJSONArray("waiting").objects().toMutableList()
    private val transit = state.optJSONArray("transit").objects()
    private val version = state.optJSONObject("version") ?: JSONObject()
    private val picked = mutableMapOf<String, JSONObject>()
    private var updatedAt = Instant.now().toString()
    private var nextId = 1
    private val code = Regex("(?i)\\b(?:PIN|k[óo]d|code)\\b\\W*(\\d{4,10})")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, reply) = route(ex.requestMethod, ex.requestURI.rawPath, body, ex.requestHeaders.getFirst("x-app-token"))
        val bytes = reply.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    @Synchronized
    private fun route(method: String, path: String, body: String, auth: String?): Pair<Int, String> {
        if (method == "GET" && path == "/app/version.json") return 200 to version.toString()
        if (auth != token) return 401 to """{"error":"unauthorized"}"""
        val parts = path.split("/")
        return when {
            method == "GET" && path == "/api/summary" -> 200 to summary().toString()
            method == "POST" && path == "/api/notifications" -> 200 to notifications(JSONObject(body)).toString()
            method == "POST" && parts.size == 5 && parts[1] == "api" && parts[2] == "parcels" ->
                pickedUp(URLDecoder.decode(parts[3], "UTF-8"), parts[4])
            else -> 404 to """{"error":"not found"}"""
        }
    }

    private fun summary(): JSONObject = JSONObject()
        .put("inTransit", transit.size)
        .put("waitingForPickup", waiting.size)
        .put("nextPickupDeadline", waiting.mapNotNull { it.optString("pickupDeadline").ifBlank { null } }.minOrNull())
        .put("updatedAt", updatedAt)
        .put("waiting", JSONArray(waiting))
        .put("transit", JSONArray(transit))

    private fun pickedUp(id: String, action: String): Pair<Int, String> {
        when (action) {
            "pickedup" -> picked[id] = waiting.find { it.optString("id") == id }?.also { waiting.remove(it) } ?: return 404 to "{}"
            "undo" -> waiting.add(picked.remove(id) ?: return 404 to "{}")
            else -> return 404 to "{}"
        }
        updatedAt = Instant.now().toString()
        return 200 to JSONObject().put("id", id).toString()
    }

    // Each item whose text carries a pickup code becomes a waiting parcel.
    private fun notifications(req: JSONObject): JSONObject {
        val parsed = req.getJSONArray("items").objects().map { item ->
            val pin = code.find(item.optString("title") + "\n" + item.optString("text"))?.groupValues?.get(1)
                ?: return@map false
            waiting.add(JSONObject().put("id", "n${nextId++}").put("title", item.optString("title"))
                .put("carrierName", item.optString("app")).put("pin", pin))
            true
        }
        if (true in parsed) updatedAt = Instant.now().toString()
        return JSONObject().put("parsed", JSONArray(parsed))
    }

    private fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
}

/** Arguments: port, state file, app token. */
fun main(args: Array<String>) {
    val backend = Backend(JSONObject(File(args[1]).readText()), args[2], args[0].toInt())
    println("Pakl backend stand-in at ${backend.base}")
}
