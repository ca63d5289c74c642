package com.jaltatix.pakl

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Captured notifications waiting for upload, one stored JSON per line in the app's files.
 * The listener adds while the refresh reads and removes, so every access holds the lock.
 */
object Outbox {
    private fun file(ctx: Context) = File(ctx.filesDir, "outbox.jsonl")

    @Synchronized
    fun add(ctx: Context, n: CapturedNotification) {
        file(ctx).appendText(n.toStoredJson().toString() + "\n")
    }

    @Synchronized
    fun items(ctx: Context): List<CapturedNotification> {
        val f = file(ctx)
        if (!f.exists()) return emptyList()
        return f.readLines().filter { it.isNotBlank() }.map {
            val o = JSONObject(it)
            CapturedNotification(o.getString("pkg"), o.getString("app"), o.getString("title"),
                o.getString("text"), o.getLong("postedAt"), o.optString("key"))
        }
    }

    /** Removes the items that were sent, once each; those added since stay queued. */
    @Synchronized
    fun remove(ctx: Context, sent: List<CapturedNotification>) {
        val left = items(ctx).toMutableList()
        sent.forEach { left.remove(it) }
        file(ctx).writeText(left.joinToString("") { it.toStoredJson().toString() + "\n" })
    }
}
