package com.jaltatix.pakl

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

/** The home-screen counts widget: parcels waiting and in transit. */
class PaklCountsWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        mgr.updateAppWidget(ids, views(ctx, Prefs(ctx).summary()))
        RefreshWorker.schedule(ctx)
    }

    companion object {
        fun views(ctx: Context, summary: Summary?): RemoteViews =
            RemoteViews(ctx.packageName, R.layout.widget_counts).apply {
                Counts.bind(this, summary)
                setOnClickPendingIntent(R.id.root, Display.openPakl(ctx))
            }
    }
}
