package com.jaltatix.pakl

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.os.Build
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DisplayTest {
    private val backend = startBackend()
    private val prefs = Prefs(ctx)
    private val posted get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).activeNotifications
    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)

    @Before
    fun setUp() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.token = TOKEN
        prefs.summaryJson = Api(token = TOKEN).summary()
    }

    @After
    fun tearDown() {
        resetWorkManager()
        backend.stop()
    }

    private fun pickup(id: String) = posted.single { it.id == (id).hashCode() }.notification
    private fun tap(n: Notification, action: String) {
        n.actions.single { it.title == action }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun refresh() {
        Display.refresh(ctx)
        val summary = prefs.summary()!!
        for (p in summary.pickups) {
            val n = pickup(p.id!!)
            assertEquals(Summary.pickupLine(p), n.extras.getString(Notification.EXTRA_TEXT))
            assertEquals(listOf("Copy PIN", "Picked up"), n.actions.map { it.title })
        }
        val status = posted.single { it.id == 1 }.notification
        assertEquals(summary.headline(), status.title)
        assertEquals(summary.transit.map { Summary.transitLine(it) },
            status.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        assertEquals(3, posted.size)

        // A pickup that leaves the summary is cancelled; a recently picked one is not posted again.
        prefs.summaryJson = prefs.summaryJson!!.replace("\"P1\"", "\"P9\"")
        prefs.markPicked("AB 12/3", true)
        Display.refresh(ctx)
        assertEquals(listOf(1, "P9".hashCode()), posted.map { it.id }.sorted())
    }

    @Test
    fun actions() {
        Display.refresh(ctx)
        val nid = "P1".hashCode()
        tap(pickup("P1"), "Copy PIN")
        assertEquals("248886", ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // Picked up: the confirmation takes the pickup's place, offering Undo.
        tap(pickup("P1"), "Picked up")
        val confirmation = pickup("P1")
        assertEquals("Picked up", confirmation.title)
        Display.refresh(ctx)
        assertEquals("Picked up", pickup("P1").title)

        // Undo cancels the confirmation; once reported, the pickup is back.
        tap(confirmation, "Undo")
        assertTrue(posted.none { it.id == nid })
        validatedNetwork()
        awaitRun("pakl-pickup-P1")
        assertEquals("Running shoes", pickup("P1").title)

        // Picked up is reported to the backend, whose summary then no longer lists it, also
        // before Android 12, where the expedited work runs in the foreground.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        tap(pickup("P1"), "Picked up")
        awaitRun("pakl-pickup-P1")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        assertFalse(prefs.summary()!!.pickups.any { it.id == "P1" })
        assertEquals("Picked up", pickup("P1").title)
        assertNull(prefs.lastError)
    }
}
