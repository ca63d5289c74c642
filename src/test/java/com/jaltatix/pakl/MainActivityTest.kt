package com.jaltatix.pakl

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = resetWorkManager()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)).setup()

    @Test
    fun connect() {
        val prefs = Prefs(ctx)
        val a = launch().get()
        val input = a.findViewById<EditText>(R.id.tokenInput)
        assertEquals("Pakl ${BuildConfig.VERSION_NAME}", a.findViewById<TextView>(R.id.version).text.toString())
        assertEquals("Pakl is not connected yet", a.findViewById<TextView>(R.id.statusLine).text.toString())

        // A blank token is refused.
        input.setText("   ")
        a.findViewById<View>(R.id.btnSaveToken).performClick()
        assertNull(prefs.token)
        assertEquals("Enter the app token", input.error.toString())

        // A token is saved trimmed, a refresh is enqueued and the token row goes away.
        input.setText(" abc123 ")
        a.findViewById<View>(R.id.btnSaveToken).performClick()
        assertEquals("abc123", prefs.token)
        assertFalse(works("pakl-refresh-now").isEmpty())
        assertEquals(View.GONE, a.findViewById<View>(R.id.tokenRow).visibility)
        assertEquals("✓ Connected", a.findViewById<TextView>(R.id.okConnected).text.toString())

        // The switch sets the preference.
        a.findViewById<CompoundButton>(R.id.swDismiss).performClick()
        assertFalse(prefs.dismissCarrierNotifications)
    }

    @Test
    fun statusLine() {
        val prefs = Prefs(ctx)
        prefs.summaryJson = """{"inTransit":1,"waitingForPickup":2,"updatedAt":"2026-12-16T10:00:00Z"}"""
        val screen = launch()
        val a = screen.get()
        val status = a.findViewById<TextView>(R.id.statusLine)
        assertEquals("2 to pick up · 1 on the way · updated 2026-12-16T10:00:00Z · 0 notifications forwarded", status.text.toString())
        // The last error wins, read again on resume.
        prefs.lastError = "HTTP 401"
        screen.pause().resume()
        assertTrue(status.text.toString().contains("HTTP 401"))
        assertEquals("✗ Connected", a.findViewById<TextView>(R.id.okConnected).text.toString())
    }
}
