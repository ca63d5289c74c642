package com.jaltatix.pakl

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

/** The home-screen waiting widget: the number of parcels to pick up. */
class PaklWaitingWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        mgr.updateAppWidget(ids, views(ctx, Prefs(ctx).summary()))
        RefreshWorker.schedule(ctx)
    }

    companion object {
        fun views(ctx: Context, summary: Summary?): RemoteViews =
            RemoteViews(ctx.packageName, R.layout.widget_waiting).apply {
                // With no summary the count shows a dash, as Counts does.
                setTextViewText(R.id.nWaiting, summary?.waiting?.toString() ?: "–")
                setOnClickPendingIntent(R.id.root, Display.openPakl(ctx))
            }
    }
}
