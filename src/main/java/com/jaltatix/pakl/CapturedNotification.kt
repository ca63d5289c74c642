package com.jaltatix.pakl

import org.json.JSONObject

/** A captured carrier notification. */
data class CapturedNotification(
    val pkg: String,
    val app: String,
    val title: String,
    val text: String,
    val postedAt: Long,
    /** Android's notification key. */
    val key: String = ""
) {
    /** Cheap local key for "already sent" — hash of pkg + title + text. */
    fun fingerprint(): String = "$pkg|$title|$text".hashCode().toString()

    /** Wire format sent to `POST /api/notifications`. */
    fun toJson(): JSONObject = JSONObject()
        .put("pkg", pkg)
        .put("app", app)
        .put("title", title)
        .put("text", text)
        .put("postedAt", postedAt)

    /** Persisted form — the wire format plus the notification key. */
    fun toStoredJson(): JSONObject = toJson().put("key", key)
}
