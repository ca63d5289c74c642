/*
 * Posts an update notification when the given JSON carries a versionCode above this build's and
 * the notification permission is granted. Tapping the notification opens the url with ACTION_VIEW,
 * and it is dismissed on tap.
 */
package com.jaltatix.pakl

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

object Updates {
    fun check(ctx: Context, latest: JSONObject) {
        val code = latest.optInt("versionCode")
        // A missing versionCode reads as 0, so only codes above this build's notify.
        if (code <= BuildConfig.VERSION_CODE) return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // Display.channels runs before the notification is built on the "updates" channel.
        Display.channels(ctx)

        // The default is used only when "url" is absent.
        val url = latest.optString("url", "https://updates.example/app/pakl.apk")
        // FLAG_IMMUTABLE keeps the intent unchangeable by the receiving app.
        val open = PendingIntent.getActivity(
            ctx, 2, Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(ctx, "updates")
            .setSmallIcon(R.drawable.ic_stat_parcel)
            .setContentTitle("Pakl ${latest.optString("versionName")} is available")
            .setContentText(latest.optString("notes", "Tap to download and install"))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // A fixed id of 2 means repeated checks replace the same notification rather than stacking
        // new ones.
        NotificationManagerCompat.from(ctx).notify(2, n)
    }
}
