/*
 * Builds the home-screen widget's RemoteViews from the stored summary, and repaints it on update,
 * on resize and when a refresh broadcast arrives. On API 31+ forWidget gives the launcher a map of
 * ten layouts keyed by height, and the launcher picks the one closest to the host size. Below API
 * 31 it reads the host's max height and builds one layout. views fills the rows with pickups first
 * and then in-transit items in the slots left over, and adds a "+N" line for whatever is cut off.
 * updateAll repaints this widget and the two other widget kinds from a single summary read.
 */
package com.jaltatix.pakl

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews

class PaklWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Each widget id gets its own layout because forWidget may size it by that id's options.
        // The periodic refresh is scheduled on every update.
        ids.forEach { id -> mgr.updateAppWidget(id, forWidget(ctx, mgr, id, Prefs(ctx).summary())) }
        RefreshWorker.schedule(ctx)
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, opts: Bundle) {
        mgr.updateAppWidget(id, forWidget(ctx, mgr, id, Prefs(ctx).summary()))
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // super runs first so the normal update and resize dispatch still happens. Only the
        // refresh action is handled here.
        if (intent.action == ACTION_REFRESH) RefreshWorker.sendNow(ctx)
    }

    companion object {
        const val ACTION_REFRESH = "com.jaltatix.pakl.REFRESH"

        // Heights (dp) of the size-mapped layouts offered on API 31+.
        private val SIZES = listOf(100f, 150f, 200f, 250f, 300f, 350f, 400f, 450f, 500f, 560f)

        // Row height and fixed chrome (dp) used to work out how many rows fit.
        private const val ROW_DP = 48
        /**
         * Example: a 250 dp host fits (250 − 70) / 48 = 3 rows, and (250 − 70 − 16) / 48 = 3 with
         * the more line. toInt truncates and results clamp to 1..8, so 100 dp still gives 1 row
         * and 560 dp gives 8.
         */
        private const val CHROME_DP = 70
        private const val MORE_DP = 16   // the "+N tags" line that's shown when rows are cut off

        /** Rows that fit assuming the "+N tags" line ISN'T there. */
        fun rowsFor(heightDp: Float) = ((heightDp - CHROME_DP) / ROW_DP).toInt().coerceIn(1, 8)

        /** Rows that fit once you subtract the line the more-line occupies. */
        fun rowsWithMoreFor(heightDp: Float) = ((heightDp - CHROME_DP - MORE_DP) / ROW_DP).toInt().coerceIn(1, 8)

        /** Pick the best RemoteViews for the current launcher state. */
        fun forWidget(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, summary: Summary?): RemoteViews {
            // On API 31+ the id's size options are not read at all, because the launcher chooses
            // from the size map itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return responsive(ctx, summary)
            // The max height is in dp. If the option is missing, 110 dp gives (110 − 70) / 48 → 0,
            // which is clamped to 1 row.
            val h = mgr.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110).toFloat()
            return views(ctx, summary, maxRows = rowsFor(h), rowsWithMore = rowsWithMoreFor(h))
        }

        /** API 31+: a SizeF-mapped set so the launcher picks the closest layout at host size. */
        fun responsive(ctx: Context, summary: Summary?): RemoteViews {
            // This guard lets direct callers below API 31 get a single one-row layout instead of
            // reaching the map constructor, which needs API 31.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return views(ctx, summary, maxRows = 1)
            // The width is fixed at 180 dp. Every height renders the whole summary again with its
            // own row limits, so this builds ten full layouts.
            val map = SIZES.associate { h -> SizeF(180f, h) to views(ctx, summary, maxRows = rowsFor(h), rowsWithMore = rowsWithMoreFor(h)) }
            return RemoteViews(map)
        }

        fun views(ctx: Context, summary: Summary?, maxRows: Int = 1, rowsWithMore: Int = maxRows): RemoteViews {
            val v = RemoteViews(ctx.packageName, R.layout.widget_pakl)
            Counts.bind(v, summary)

            // Clears the rows container so only the rows added below appear in it.
            v.removeAllViews(R.id.rows)
            // A null summary is treated as empty lists, which falls through to the empty-state
            // branch.
            val pickups = summary?.pickups ?: emptyList()
            val transit = summary?.transit ?: emptyList()
            val total = pickups.size + transit.size
            if (total != 0) {
                // Reserve space for the "+N tags" line only if it'll actually appear (i.e. overflow).
                val slots = if (total > maxRows) rowsWithMore else maxRows
                // Pickups take slots first. Example: maxRows 3, rowsWithMore 2, with 2 pickups and
                // 3 in transit. The total of 5 is more than 3, so slots is 2 and both pickups
                // show, no transit rows show, and the more line reads "+3 more on the way".
                val shownPickups = pickups.take(slots)
                // The detail line joins a non-blank title with "by <deadline>". Unless the
                // friendly deadline starts with "today", a value with three or more spaces loses
                // its last word. Otherwise only a trailing " 23:59" is removed.
                shownPickups.forEach { p ->
                    val sub = listOf(p.title.takeIf { it.isNotBlank() }, Summary.friendly(p.deadline)
                        ?.let { d -> d.takeUnless { it.startsWith("today") }?.substringBeforeLast(" ")?.takeIf { d.count { c -> c == ' ' } >= 3 }
                            ?: d.removeSuffix(" 23:59") }?.let { "by $it" }
                    ).filterNotNull().joinToString(" · ")
                    // The heading falls back from the short place, to the carrier, to "Pickup".
                    // The PIN is grouped for display in the badge.
                    v.addView(R.id.rows, row(ctx, Summary.shortPlace(p.place) ?: p.carrier.ifBlank { "Pickup" }, sub, p.pin?.let { Summary.groupPin(it) }))
                }
                // This is never negative, because shownPickups.size is at most slots.
                val shownTransit = transit.take(slots - shownPickups.size)
                shownTransit.forEach { t ->
                    val place = Summary.shortPlace(t.place)
                    // When a place is known the heading becomes "To <place>" and the title moves
                    // into the detail line.
                    val title = if (place != null) "To $place" else t.title
                    // Only the "label_created" status adds its lowercased label to the detail
                    // line.
                    val sub = listOf(if (place != null) t.title else null,
                                     t.carrier.takeIf { it.isNotBlank() },
                                     if (t.status == "label_created") t.statusLabel.lowercase() else null)
                        .filterNotNull().joinToString(" · ")
                    v.addView(R.id.rows, row(ctx, title, sub, Summary.shortWhen(t), transit = true))
                }

                val hiddenPickups = pickups.size - shownPickups.size
                val hiddenTransit = transit.size - shownTransit.size
                val tags = listOfNotNull(
                    if (hiddenPickups > 0) "$hiddenPickups more to pick up" else null,
                    if (hiddenTransit > 0) "$hiddenTransit more on the way" else null
                )
                // Joining with ", +" gives text like "+2 more to pick up, +1 more on the way".
                // When there are no tags the text is a bare "+", but the next line hides it.
                v.setTextViewText(R.id.more, "+" + tags.joinToString(", +"))
                v.setViewVisibility(R.id.more, if (tags.isNotEmpty()) View.VISIBLE else View.GONE)
            } else {
                // The lists can be empty while inTransit is still positive, so the count is shown
                // as the heading instead.
                val msg = when {
                    summary == null -> "Open Pakl to connect"
                    summary.inTransit > 0 -> "${summary.inTransit} on the way"
                    else -> "Nothing on the way"
                }
                // "Nothing to collect" appears only when a summary exists with zero in transit.
                // The blank subtitle in the other cases is hidden by row.
                v.addView(R.id.rows, row(ctx, msg,
                    if (summary != null && summary.inTransit == 0) "Nothing to collect" else "", null))
                v.setViewVisibility(R.id.more, View.GONE)
            }

            // Tapping anywhere on the widget opens the app, whichever branch built the rows.
            v.setOnClickPendingIntent(R.id.root, Display.openPakl(ctx))
            return v
        }

        private fun row(ctx: Context, place: String, detail: String, pin: String?, transit: Boolean = false): RemoteViews =
            RemoteViews(ctx.packageName, R.layout.widget_row).apply {
                setTextViewText(R.id.place, place)
                setTextViewText(R.id.detail, detail)
                // Blank detail and blank PIN both collapse their views, so the row shrinks to just
                // the heading.
                setViewVisibility(R.id.detail, if (detail.isBlank()) View.GONE else View.VISIBLE)
                setTextViewText(R.id.pin, pin ?: "")
                setViewVisibility(R.id.pin, if (pin.isNullOrBlank()) View.GONE else View.VISIBLE)
                if (transit) {   // in-transit tag style, vs the pickup PIN badge
                    // setInt calls setBackgroundResource by name, the only way to swap a
                    // background through RemoteViews.
                    setInt(R.id.pin, "setBackgroundResource", R.drawable.when_bg)
                    setTextColor(R.id.pin, ctx.getColor(R.color.on_transit_soft))
                    setTextViewTextSize(R.id.pin, android.util.TypedValue.COMPLEX_UNIT_SP, 13f)
                }
            }

        /** Broadcast that asks for an immediate refresh. */
        fun refreshIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
            ctx, 1, Intent(ctx, PaklWidget::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_IMMUTABLE
        )

        /** Repaints all Pakl widgets with the current summary. */
        fun updateAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            // The summary is read once and shared by all three widget kinds.
            val summary = Prefs(ctx).summary()
            mgr.getAppWidgetIds(ComponentName(ctx, PaklWidget::class.java))
                .forEach { id -> mgr.updateAppWidget(id, forWidget(ctx, mgr, id, summary)) }
            // takeIf skips the call when no widgets of this kind exist. A single layout is then
            // pushed to every id at once.
            mgr.getAppWidgetIds(ComponentName(ctx, PaklCountsWidget::class.java))
                .takeIf { it.isNotEmpty() }?.let { ids -> mgr.updateAppWidget(ids, PaklCountsWidget.views(ctx, summary)) }
            mgr.getAppWidgetIds(ComponentName(ctx, PaklWaitingWidget::class.java))
                .takeIf { it.isNotEmpty() }?.let { ids -> mgr.updateAppWidget(ids, PaklWaitingWidget.views(ctx, summary)) }
        }
    }
}
