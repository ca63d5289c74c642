package com.jaltatix.pakl

import android.content.Context

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("pakl", Context.MODE_PRIVATE)

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var summaryJson: String?
        get() = sp.getString("summary", null)
        set(v) = sp.edit().putString("summary", v).apply()

    var lastError: String?
        get() = sp.getString("lastError", null)
        set(v) = sp.edit().putString("lastError", v).apply()

    // Number of forwarded items.
    var forwardedCount: Int
        get() = sp.getInt("forwarded", 0)
        set(v) = sp.edit().putInt("forwarded", v).apply()

    // Whether to show even when there's nothing to show (off by default).
    var showWhenEmpty: Boolean
        get() = sp.getBoolean("showWhenEmpty", false)
        set(v) = sp.edit().putBoolean("showWhenEmpty", v).apply()

    // Whether to dismiss carrier notifications (default on).
    var dismissCarrierNotifications: Boolean
        get() = sp.getBoolean("dismissCarrier", true)
        set(v) = sp.edit().putBoolean("dismissCarrier", v).apply()

    // Fingerprints of notifications already parsed. Bounded.
    fun rememberParsed(fingerprint: String) {
        // The set from getStringSet must not be modified, hence the copy. Past 200 entries it is
        // emptied, so older fingerprints count as unparsed again.
        val cur = sp.getStringSet("parsed", emptySet())!!.toMutableSet()
        if (cur.size > 200) cur.clear()
        cur.add(fingerprint)
        sp.edit().putStringSet("parsed", cur).apply()
    }

    fun wasParsed(fingerprint: String): Boolean = fingerprint in sp.getStringSet("parsed", emptySet())!!

    // Time of the last update check (ms).
    var lastUpdateCheck: Long
        get() = sp.getLong("lastUpdateCheck", 0L)
        set(v) = sp.edit().putLong("lastUpdateCheck", v).apply()

    // Recently seen notification fingerprints (bounded set) to dedup bursts.
    fun seen(fingerprint: String): Boolean {
        val cur = sp.getStringSet("seen", emptySet())!!.toMutableSet()
        if (fingerprint in cur) return true
        // After this reset, earlier fingerprints are reported as unseen once more.
        if (cur.size > 200) cur.clear() // crude bound
        cur.add(fingerprint)
        sp.edit().putStringSet("seen", cur).apply()
        return false
    }

    // Pickup IDs already posted.
    var postedPickups: Set<Int>
        get() = sp.getStringSet("postedPickups", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()
        set(v) {
            // Stored as strings; the getter skips any that are not integers.
            sp.edit().putStringSet("postedPickups", v.map { it.toString() }.toSet()).apply()
        }

    // True the first time an alert is due for this key, false on any repeat. Bounded.
    fun firstAlert(key: String): Boolean {
        val cur = sp.getStringSet("alerted", emptySet())!!.toMutableSet()
        if (key in cur) return false
        // Past 300 keys the set is emptied, so an earlier key can alert again.
        if (cur.size > 300) cur.clear()
        cur.add(key)
        sp.edit().putStringSet("alerted", cur).apply()
        return true
    }

    // Recently picked IDs, each dropped five minutes after it was marked.
    // Stored as "<epochMs>|<id>".
    fun recentlyPicked(): Set<String> {
        val now = System.currentTimeMillis()
        return sp.getStringSet("picked", emptySet())!!.mapNotNull { entry ->
            val (ts, key) = entry.split("|", limit = 2).let {
                (it.getOrNull(0)?.toLongOrNull() ?: 0L) to it.getOrNull(1)
            }
            // An unreadable timestamp counts as 0, so that entry is treated as expired. For
            // example, an id marked at 1,000 ms is dropped from 301,000 ms on.
            if (key != null && now - ts < 300_000L) key else null
        }.toSet()
    }

    fun markPicked(id: String, picked: Boolean) {
        val now = System.currentTimeMillis()
        // Removes any entry for this id and every expired one; picked=true then re-adds the id
        // with the current time.
        val kept = sp.getStringSet("picked", emptySet())!!.mapNotNull {
            val parts = it.split("|", limit = 2)
            if (parts.getOrNull(1) == id) return@mapNotNull null
            val ts = parts.getOrNull(0)?.toLongOrNull() ?: 0L
            if (now - ts >= 300_000L) null else it
        }.toMutableSet()
        if (picked) kept.add("$now|$id")
        sp.edit().putStringSet("picked", kept).apply()
    }

    /**
     * Null both when nothing is cached and when the cached JSON fails to parse.
     */
    fun summary(): Summary? = summaryJson?.let { runCatching { Summary.parse(it) }.getOrNull() }
}
