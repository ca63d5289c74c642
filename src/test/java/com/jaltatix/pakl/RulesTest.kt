package com.jaltatix.pakl

import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val now = LocalDateTime.parse("2026-12-16T10:00:00")

    @After
    fun tearDown() = resetWorkManager()

    @Test
    fun carrierFilter() {
        fun related(pkg: String, title: String, text: String) =
            CarrierFilter.isParcelRelated(CapturedNotification(pkg, pkg, title, text, 0))
        // A carrier app passes with a parcel word or a longer text; a short one without does not.
        assertTrue(related("cz.zasilkovna.app", "Hello there", "see you"))
        assertTrue(related("cz.dpd.app", "PIN", ""))
        assertFalse(related("cz.dpd.app", "Hi", ""))
        // Another app needs both a carrier name and a parcel word.
        assertTrue(related("com.shop", "Zásilkovna", "Your parcel is ready"))
        assertFalse(related("com.shop", "Sale", "Your parcel is ready"))
        assertFalse(related("com.shop", "DPD", "Hello from the team"))
        // A short carrier name inside another word makes no carrier app.
        assertFalse(related("com.groups.app", "Weekly meetup", "See you all there"))
        // Ignored packages, their sub-packages, Pakl itself and blank ones never pass.
        assertFalse(related("com.whatsapp.w4b", "DPD", "parcel PIN 1234"))
        assertFalse(related("com.jaltatix.pakl", "Zásilkovna Z-BOX", "PIN 248 886"))
        assertFalse(related("cz.dpd.app", " ", ""))
    }

    @Test
    fun summaryParse() {
        val s = Summary.parse("""{"waiting":[{"id":"1","title":null,"pin":" ","pickupPoint":null}],
            "transit":[{"eta":null,"pickupPoint":null,"statusLabel":"In transit"}],"nextPickupDeadline":null}""")
        // Counts come from the server totals: missing ones read as 0.
        assertEquals(0, s.active)
        assertEquals("No parcels on the way", s.headline())
        // A JSON null title reads as the text "null"; other JSON nulls and blanks become null.
        assertEquals("null", s.pickups[0].title)
        assertNull(s.pickups[0].pin)
        assertNull(s.pickups[0].place)
        assertNull(s.transit[0].eta)
        assertNull(s.transit[0].place)
        assertNull(s.nextDeadline)
        val empty = Summary.parse("""{"inTransit":2,"waitingForPickup":1}""")
        assertTrue(empty.pickups.isEmpty() && empty.transit.isEmpty())
        assertEquals("1 to pick up · 2 on the way", empty.headline())
    }

    @Test
    fun formatting() {
        assertEquals("248 886", Summary.groupPin("248886"))
        assertEquals("12345", Summary.groupPin("12 345"))
        assertEquals("123 456 78", Summary.groupPin("12345678"))

        assertEquals("Praha 2", Summary.shortPlace("Praha 2, Vinohradská 12"))
        assertEquals("Brno ParcelBox", Summary.shortPlace("Brno - Hlavní nádraží - ParcelBox"))
        assertEquals("Frýdek-Místek", Summary.shortPlace("Frýdek-Místek"))
        assertEquals("A".repeat(28) + "…", Summary.shortPlace("A".repeat(31)))
        assertNull(Summary.shortPlace(null))

        assertEquals("today 23:59", Summary.friendly("2026-12-16T23:59:00+01:00", now))
        assertEquals("tomorrow 14:00", Summary.friendly("2026-12-17T14:00:00.000Z", now))
        assertEquals("Fri 18 Dec 18:00", Summary.friendly("2026-12-18T18:00:00", now))
        assertNull(Summary.friendly("soon", now))

        fun t(status: String = "in_transit", eta: String? = null, place: String? = null, label: String = "") =
            Transit("Lamp", "GLS", status, label, eta, place)
        assertEquals("Today", Summary.shortWhen(t("out_for_delivery", "2026-12-30"), now))
        assertEquals("Tomorrow", Summary.shortWhen(t(eta = "2026-12-17T08:00:00Z"), now))
        assertEquals("Tue", Summary.shortWhen(t(eta = "2026-12-22"), now))
        assertEquals("23 Dec", Summary.shortWhen(t(eta = "2026-12-23"), now))
        assertEquals("15 Dec", Summary.shortWhen(t(eta = "2026-12-15"), now))
        assertNull(Summary.shortWhen(t(eta = "later"), now))

        assertEquals("Lamp · to Praha 2 · out for delivery", Summary.transitLine(t("out_for_delivery", place = "Praha 2, X"), now))
        assertEquals("Lamp · GLS · tomorrow", Summary.transitLine(t(eta = "2026-12-17"), now))
        assertEquals("Lamp · GLS · Sat 19 Dec", Summary.transitLine(t(eta = "2026-12-19"), now))
        assertEquals("Lamp · GLS · label created", Summary.transitLine(t(label = "Label created"), now))
        assertEquals("Lamp · GLS", Summary.transitLine(t(eta = "later", label = "In transit"), now))
    }

    @Test
    fun widgetRows() {
        assertEquals(2, PaklWidget.rowsFor(170f))
        assertEquals(1, PaklWidget.rowsWithMoreFor(170f))
        assertEquals(1, PaklWidget.rowsWithMoreFor(50f))
        assertEquals(8, PaklWidget.rowsFor(560f))
        assertEquals(8, PaklWidget.rowsWithMoreFor(470f))
        assertEquals(7, PaklWidget.rowsWithMoreFor(469f))
    }

    @Test
    fun recentlyPicked() {
        val prefs = Prefs(ctx)
        val now = System.currentTimeMillis()
        ctx.getSharedPreferences("pakl", 0).edit()
            .putStringSet("picked", setOf("${now - 290_000}|fresh", "${now - 300_000}|old", "x|bad")).commit()
        assertEquals(setOf("fresh"), prefs.recentlyPicked())
        prefs.markPicked("A", true)
        assertEquals(setOf("fresh", "A"), prefs.recentlyPicked())
        prefs.markPicked("fresh", false)
        assertEquals(setOf("A"), prefs.recentlyPicked())
        // Marking also drops the expired and unreadable entries.
        assertEquals(1, ctx.getSharedPreferences("pakl", 0).getStringSet("picked", null)!!.size)
    }

    @Test
    fun apiAgainstBackend() {
        val backend = startBackend()
        try {
            val api = Api(token = TOKEN)
            // The id travels as one path segment, space and slash encoded.
            api.pickedUp("AB 12/3")
            assertFalse(Summary.parse(api.summary()).pickups.any { it.id == "AB 12/3" })
            api.pickedUp("AB 12/3", undo = true)
            assertTrue(Summary.parse(api.summary()).pickups.any { it.id == "AB 12/3" })
            for ((call, code) in listOf<Pair<() -> Any, Int>>(
                { Api(token = "wrong").summary() } to 401, { api.pickedUp("nope") } to 404)) {
                try {
                    call(); fail("expected HTTP $code")
                } catch (e: Api.HttpError) {
                    assertEquals(code, e.code)
                    assertEquals("HTTP $code", e.message)
                }
            }
        } finally {
            backend.stop()
        }
    }
}
