package com.jaltatix.pakl

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.service.notification.StatusBarNotification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    private val backend = startBackend()
    private val prefs = Prefs(ctx)
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.token = TOKEN
    }

    @After
    fun tearDown() {
        resetWorkManager()
        backend.stop()
    }

    private fun refresh() {
        validatedNetwork()
        RefreshWorker.sendNow(ctx)
        awaitRun("pakl-refresh-now")
    }

    @Test
    fun refresh_uploadsCachesAndPaints() {
        val parcel = CapturedNotification("cz.zasilkovna.app", "Zásilkovna", "Parcel ready", "Your PIN 555111", 1, "k1")
        val other = CapturedNotification("cz.dpd.app", "DPD", "On its way", "Arrives tomorrow", 2, "k2")
        Outbox.add(ctx, parcel)
        Outbox.add(ctx, other)
        refresh()
        assertTrue(Outbox.items(ctx).isEmpty())
        assertEquals(2, prefs.forwardedCount)
        assertTrue(prefs.wasParsed(parcel.fingerprint()))
        assertFalse(prefs.wasParsed(other.fingerprint()))
        assertNull(prefs.lastError)
        assertEquals(3, prefs.summary()!!.waiting)
        assertEquals("3 to pick up · 2 on the way",
            notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun refresh_wrongTokenKeepsCache() {
        prefs.token = "wrong"
        prefs.summaryJson = """{"inTransit":1}"""
        refresh()
        assertEquals("HTTP 401", prefs.lastError)
        assertEquals("""{"inTransit":1}""", prefs.summaryJson)
    }

    @Test
    fun capture() {
        val listener = Robolectric.setupService(CarrierListener::class.java)
        listener.onListenerConnected()
        fun post(pkg: String, title: String, text: String, id: Int = 7): StatusBarNotification {
            val n = Notification.Builder(ctx, "x").setContentTitle(title).setContentText(text).build()
            val sbn = StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, 1)
            shadowOf(listener).addActiveNotification(sbn)
            listener.onNotificationPosted(sbn)
            return sbn
        }
        post("com.whatsapp", "Anna", "Your parcel? PIN 1234 at DPD")
        assertTrue(Outbox.items(ctx).isEmpty())
        val sbn = post("cz.zasilkovna.app", "Zásilkovna", "Parcel ready, PIN 777888")
        assertEquals(listOf(sbn.key), Outbox.items(ctx).map { it.key })
        assertEquals(1, works("pakl-refresh-now").size)

        // Once parsed, a repost is cancelled while dismissing is on.
        prefs.rememberParsed(Outbox.items(ctx)[0].fingerprint())
        val repost = post("cz.zasilkovna.app", "Zásilkovna", "Parcel ready, PIN 777888", id = 8)
        assertFalse(listener.activeNotifications.any { it.key == repost.key })
        assertEquals(1, Outbox.items(ctx).size)
    }

    @Test
    fun updateNotice_atMostDaily() {
        refresh()
        val update = notifications.getNotification(2)
        assertNotNull(update)
        assertEquals("Pakl 0.7.0 is available", update.extras.getString(Notification.EXTRA_TITLE))
        ctx.getSystemService(NotificationManager::class.java).cancel(2)
        refresh()
        assertNull(notifications.getNotification(2))
    }
}
