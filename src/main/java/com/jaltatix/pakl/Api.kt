package com.jaltatix.pakl

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin client for the PAKL backend. The app token, when present, is sent on every
 * authenticated request.
 */
class Api(
    // The system property pakl.base points the app at another backend, such as the stand-in in stubs/.
    private val base: String = System.getProperty("pakl.base") ?: "https://parcels.example",
    private val token: String?
) {
    class HttpError(val code: Int, message: String) : Exception(message)

    /** Performs a request and returns the response body; throws [HttpError] on a non-2xx reply. */
    private fun request(method: String, path: String, body: String? = null, auth: Boolean = true): String {
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("accept", "application/json")
            // When no token is set, the header is still sent, with an empty value.
            if (auth) setRequestProperty("x-app-token", token ?: "")
            if (body != null) {
                doOutput = true
                setRequestProperty("content-type", "application/json")
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }
        val code = conn.responseCode
        /**
         * On an error reply the error body is read and dropped. The error stream may be null,
         * which yields an empty string.
         */
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        if (code !in 200..299) {
            throw HttpError(code, "HTTP $code")
        }
        return text
    }

    /** Fetches the parcel summary JSON. */
    fun summary(): String = request("GET", "/api/summary")

    /** Marks a parcel as picked up (or undoes that) and returns the response body. */
    fun pickedUp(id: String, undo: Boolean = false): String {
        // URLEncoder encodes form data, so a space becomes "+". That is rewritten to "%20" for use
        // in a path segment, e.g. "AB 12/3" becomes "AB%2012%2F3".
        val q = URLEncoder.encode(id, "UTF-8").replace("+", "%20")
        // The "{}" body makes the request send a JSON content type and a request body.
        return request("POST", "/api/parcels/$q/${if (undo) "undo" else "pickedup"}", "{}")
    }

    /** Uploads a batch of captured notifications. */
    fun sendNotifications(items: List<CapturedNotification>): String {
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        return request("POST", "/api/notifications", JSONObject().put("items", arr).toString())
    }

    /** Reads the app update descriptor; sent without the app token. */
    fun latestVersion(): JSONObject =
        JSONObject(request("GET", "/app/version.json", auth = false))
}
