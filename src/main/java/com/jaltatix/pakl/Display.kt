package com.jaltatix.pakl

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo

/** Repaints the widgets and posts the pickup and status notifications. */
object Display {
    // The status notification's id; Updates posts with 2.
    private const val STATUS_ID = 1
    private const val WORK_ID = 3

    fun channels(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
            NotificationChannel("pickups", "Parcels to pick up", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel("status", "Parcel status", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT)
        ))
    }

    fun openPakl(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
    )

    // Before Android 12 expedited work runs in a foreground service, which shows this.
    fun working(ctx: Context, title: String): ForegroundInfo {
        channels(ctx)
        return ForegroundInfo(WORK_ID, NotificationCompat.Builder(ctx, "status")
            .setSmallIcon(R.drawable.ic_stat_parcel)
            .setContentTitle(title)
            .setSilent(true)
            .build())
    }

    fun buildPickedConfirmation(ctx: Context, p: Pickup, nid: Int): NotificationCompat.Builder =
        NotificationCompat.Builder(ctx, "pickups")
            .setSmallIcon(R.drawable.ic_stat_parcel)
            .setContentTitle("Picked up")
            .setContentText(Summary.shortPlace(p.place) ?: p.title)
            .setSilent(true)
            .addAction(0, "Undo", PickupReceiver.intent(ctx, PickupReceiver.ACTION_UNDO, p, nid))

    fun refresh(ctx: Context) {
        PaklWidget.updateAll(ctx)
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        channels(ctx)
        val prefs = Prefs(ctx)
        val summary = prefs.summary()
        val nm = NotificationManagerCompat.from(ctx)

        // One notification per pickup, under an id that stays the same while it waits.
        val picked = prefs.recentlyPicked()
        val posted = summary?.pickups.orEmpty().filter { it.id !in picked }.map { p ->
            val nid = (p.id ?: "${p.title}|${p.pin}").hashCode()
            val b = NotificationCompat.Builder(ctx, "pickups")
                .setSmallIcon(R.drawable.ic_stat_parcel)
                .setContentTitle(p.title)
                .setContentText(Summary.pickupLine(p))
                .setContentIntent(openPakl(ctx))
                .setSilent(!prefs.firstAlert("pickup:$nid"))
            if (p.pin != null) b.addAction(0, "Copy PIN", PickupReceiver.intent(ctx, PickupReceiver.ACTION_COPY, p, nid))
            if (p.id != null) b.addAction(0, "Picked up", PickupReceiver.intent(ctx, PickupReceiver.ACTION_PICKED, p, nid))
            nm.notify(nid, b.build())
            nid
        }.toSet()
        (prefs.postedPickups - posted).forEach { nm.cancel(it) }
        prefs.postedPickups = posted

        if (summary != null && (summary.active > 0 || prefs.showWhenEmpty)) {
            val lines = summary.transit.map { Summary.transitLine(it) }
            val style = NotificationCompat.InboxStyle()
            lines.forEach { style.addLine(it) }
            nm.notify(STATUS_ID, NotificationCompat.Builder(ctx, "status")
                .setSmallIcon(R.drawable.ic_stat_parcel)
                .setContentTitle(summary.headline())
                .setContentText(lines.firstOrNull())
                .setStyle(style)
                .setContentIntent(openPakl(ctx))
                .setSilent(true)
                .addAction(0, "Refresh", PaklWidget.refreshIntent(ctx))
                .build())
        } else {
            nm.cancel(STATUS_ID)
        }
    }
}
