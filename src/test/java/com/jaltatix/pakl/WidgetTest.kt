package com.jaltatix.pakl

import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val widgets = shadowOf(AppWidgetManager.getInstance(ctx))

    @After
    fun tearDown() = resetWorkManager()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.rows() = findViewById<ViewGroup>(R.id.rows).let { rows ->
        (0 until rows.childCount).map { rows.getChildAt(it).text(R.id.place) }
    }

    @Test
    fun widgets() {
        val list = widgets.createWidget(PaklWidget::class.java, R.layout.widget_pakl)
        val counts = widgets.createWidget(PaklCountsWidget::class.java, R.layout.widget_counts)
        val waiting = widgets.createWidget(PaklWaitingWidget::class.java, R.layout.widget_waiting)
        // Before any summary is saved, the list shows one prompt row and the two count widgets
        // show a dash.
        assertEquals(listOf("Open Pakl to connect"), widgets.getViewFor(list).rows())
        assertEquals("–", widgets.getViewFor(counts).text(R.id.nTransit))
        assertEquals("–", widgets.getViewFor(waiting).text(R.id.nWaiting))

        val backend = startBackend()
        Prefs(ctx).summaryJson = Api(token = TOKEN).summary()
        // The backend is stopped before updateAll, so no server answers while the widgets redraw.
        backend.stop()
        PaklWidget.updateAll(ctx)
        // The smallest size has room for one row: a pickup, then the "+N" line.
        val view = widgets.getViewFor(list)
        assertEquals(listOf("Praha 2"), view.rows())
        // The example state holds two pickups and two parcels in transit: the one row shows the
        // first pickup, leaving 1 pickup and 2 transit items for this line.
        assertEquals("+1 more to pick up, +2 more on the way", view.text(R.id.more))
        assertEquals("2", widgets.getViewFor(counts).text(R.id.nTransit))
        assertEquals("2", widgets.getViewFor(waiting).text(R.id.nWaiting))

        // Taller, pickups come before transit and nothing is hidden.
        val tall = PaklWidget.views(ctx, Prefs(ctx).summary(), maxRows = 4).apply(ctx, null)
        assertEquals(listOf("Praha 2", "Brno ParcelBox", "Headphones", "Lamp"), tall.rows())
        assertEquals(View.GONE, tall.findViewById<View>(R.id.more).visibility)

        // A tap opens Pakl; the refresh broadcast starts a refresh.
        view.findViewById<View>(R.id.root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        PaklWidget.refreshIntent(ctx).send()
        // Idling the main looper lets the broadcast be handled before the unique work is queried.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(works("pakl-refresh-now").isEmpty())
    }
}
