/*
 * Turns a JSON parcel summary into counts plus pickup and transit lists, then renders them as
 * short English text lines. parse builds the Pickup and Transit items, and pickupLine, transitLine
 * and shortWhen format them through the shared helpers groupPin, friendly and shortPlace. The date
 * helpers take a now argument that defaults to the current local time, so the words "today" and
 * "tomorrow" are always relative to that value. pickupLine strips a trailing " 23:59", so a
 * deadline of "today 23:59" reads "by today".
 */
package com.jaltatix.pakl

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

data class Summary(
    val inTransit: Int,
    val waiting: Int,
    val nextDeadline: String?,
    val pickups: List<Pickup>,
    val updatedAt: String?,
    val transit: List<Transit> = emptyList()
) {
    /**
     * The sum of both counts; headline relies on it only to spot the zero case.
     */
    val active get() = inTransit + waiting

    /**
     * The both-nonzero case must be checked before the single-count cases; for example, waiting 2
     * and inTransit 1 gives "2 to pick up · 1 on the way".
     */
    fun headline(): String = when {
        active == 0 -> "No parcels on the way"
        waiting > 0 && inTransit > 0 -> "$waiting to pick up · $inTransit on the way"
        waiting > 0 -> "$waiting to pick up"
        else -> "$inTransit on the way"
    }

    companion object {
        fun parse(json: String): Summary {
            val o = JSONObject(json)
            // Missing, empty, blank and JSON null values all become null (optString would give a
            // JSON null back as the text "null").
            fun jstr(parent: JSONObject, key: String): String? =
                parent.optString(key).takeIf { it.isNotBlank() && !parent.isNull(key) }

            // optJSONArray gives null when the key is missing or not an array, so the length falls
            // back to 0 and the !! below is never reached.
            val w = o.optJSONArray("waiting")
            val pickups = (0 until (w?.length() ?: 0)).map { i ->
                val e = w!!.getJSONObject(i)
                Pickup(
                    id = jstr(e, "id"),
                    title = e.optString("title", "Parcel"),
                    carrier = e.optString("carrierName", ""),
                    place = jstr(e, "pickupPoint"),
                    pin = jstr(e, "pin"),
                    deadline = jstr(e, "pickupDeadline")
                )
            }
            val t = o.optJSONArray("transit")
            val transit = (0 until (t?.length() ?: 0)).map { i ->
                val e = t!!.getJSONObject(i)
                Transit(
                    title = e.optString("title", "Parcel"),
                    carrier = e.optString("carrierName", ""),
                    status = e.optString("status", ""),
                    statusLabel = e.optString("statusLabel", ""),
                    eta = jstr(e, "eta")?.takeIf { it != "null" },
                    place = jstr(e, "pickupPoint")?.takeIf { it != "null" }
                )
            }
            return Summary(
                inTransit = o.optInt("inTransit"),
                waiting = o.optInt("waitingForPickup"),
                nextDeadline = jstr(o, "nextPickupDeadline")?.takeIf { it != "null" },
                pickups = pickups,
                updatedAt = jstr(o, "updatedAt"),
                transit = transit
            )
        }

        // "PIN 248 886 · <place or title> · by Fri 23 May"
        fun pickupLine(p: Pickup): String = listOfNotNull(
            p.pin?.let { "PIN " + groupPin(it) },
            shortPlace(p.place) ?: p.title,
            friendly(p.deadline)?.removeSuffix(" 23:59")?.let { d -> "by $d" }
        ).joinToString(" · ")

        // short delivery-date line for the parcel list, e.g. "Today", "Tomorrow", "Thu"
        fun shortWhen(t: Transit, now: LocalDateTime = LocalDateTime.now()): String? {
            // Out for delivery takes priority over any eta.
            if (t.status == "out_for_delivery") return "Today"
            // Only the first 10 characters, the yyyy-MM-dd part of an ISO timestamp, are parsed; a
            // missing or unparseable eta returns null.
            val d = t.eta?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() } ?: return null
            val today = now.toLocalDate()
            return when {
                d == today -> "Today"
                d == today.plusDays(1) -> "Tomorrow"
                // Days from today+2 through today+6 show a weekday such as "Thu"; today+7 or
                // later, and past dates, fall through to "d MMM", such as "23 May".
                d.isAfter(today) && d.isBefore(today.plusDays(7)) -> d.format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH))
                else -> d.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
            }
        }

        // "<title> · to <place> (or carrier) · tomorrow"
        fun transitLine(t: Transit, now: LocalDateTime = LocalDateTime.now()): String {
            val due = when {
                t.status == "out_for_delivery" -> "out for delivery"
                // An eta that fails to parse yields a null due and does not fall back to
                // statusLabel.
                t.eta != null -> {
                    val date = runCatching { LocalDate.parse(t.eta.take(10)) }.getOrNull()
                    when {
                        date == null -> null
                        date == now.toLocalDate() -> "today"
                        date == now.toLocalDate().plusDays(1) -> "tomorrow"
                        else -> date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))
                    }
                }
                else -> t.statusLabel.lowercase(Locale.ENGLISH).ifBlank { null }
            }
            // With no usable place, the carrier is shown instead, and a blank carrier is omitted.
            val place = shortPlace(t.place)?.let { "to $it" } ?: t.carrier.ifBlank { null }
            return listOfNotNull(t.title, place, due).joinToString(" · ")
        }

        // "248886" -> "248 886"
        fun groupPin(pin: String): String {
            // Whitespace is removed first; over 5 characters, the PIN is cut into threes, so
            // "1234567" becomes "123 456 7", while 5 or fewer characters stay unchanged.
            val p = pin.filterNot { it.isWhitespace() }
            return if (p.length > 5) p.chunked(3).joinToString(" ") else p
        }

        // ISO datetime -> "today 23:59" / "tomorrow 14:00" / "Fri 23 May 17:00"
        fun friendly(iso: String?, now: LocalDateTime = LocalDateTime.now()): String? {
            if (iso == null) return null
            // take(19) keeps the "yyyy-MM-ddTHH:mm:ss" part and drops any offset or fraction; a
            // date-only string fails to parse and gives null.
            val dt = runCatching { LocalDateTime.parse(iso.take(19)) }.getOrNull() ?: return null
            val time = dt.format(DateTimeFormatter.ofPattern("HH:mm"))
            val day = dt.toLocalDate()
            return when {
                day == now.toLocalDate() -> "today $time"
                day == now.toLocalDate().plusDays(1) -> "tomorrow $time"
                else -> dt.format(DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.ENGLISH))
            }
        }

        // first comma-separated part; "A - B - C" becomes "A C"; capped at 30 chars
        fun shortPlace(place: String?): String? {
            if (place == null) return null
            // For example, "Main St - Shop - Station, City" becomes "Main St - Shop - Station"
            // here, then "Main St Station"; only " - " with spaces splits.
            var s = place.split(",").first().trim()
            val words = s.split(" - ").map { it.trim() }.filter { it.isNotEmpty() }
            if (words.size >= 2) s = words.first() + " " + words.last()
            // Long text becomes 28 characters plus an ellipsis.
            if (s.length > 30) s = s.take(28) + "…"
            return s
        }
    }
}
