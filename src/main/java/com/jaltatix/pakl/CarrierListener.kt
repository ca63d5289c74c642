package com.jaltatix.pakl

import android.app.Notification
import android.content.pm.PackageManager
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Captures incoming notifications: parcel-related ones ([CarrierFilter]) are queued in the
 * local outbox ([Outbox]) and an upload is triggered right away.
 *
 * Without notification access [onNotificationPosted] simply never fires — nothing breaks.
 */
class CarrierListener : NotificationListenerService() {

    override fun onListenerConnected() {
        instance = this
    }

    override fun onListenerDisconnected() {
        // The identity check keeps a stale instance disconnecting late from clearing a newer
        // connected one.
        if (instance === this) instance = null
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val n = capture(sbn) ?: return
        if (!CarrierFilter.isParcelRelated(n)) return
        val prefs = Prefs(this)
        if (!prefs.seen(n.fingerprint())) {
            // A new parcel notification: queue for upload and trigger a send now.
            Outbox.add(this, n)
            RefreshWorker.sendNow(this)
        } else if (prefs.dismissCarrierNotifications && prefs.wasParsed(n.fingerprint())) {
            // Already uploaded and parsed: cancel it.
            runCatching { cancelNotification(sbn.key) }
        }
    }

    companion object {
        @Volatile
        private var instance: CarrierListener? = null

        /** Cancels notifications by their Android keys.
         *  No-op when the listener is not connected. */
        fun dismiss(keys: Collection<String>) {
            // The instance is read once into a local, so a concurrent disconnect can't null it
            // mid-loop.
            val l = instance ?: return
            // Blank keys are skipped, such as the default empty key of CapturedNotification. A
            // failed cancel for one key doesn't stop the rest.
            keys.filter { it.isNotBlank() }.forEach { key ->
                runCatching { l.cancelNotification(key) }
            }
        }
    }

    /** Maps an OS notification to the wire shape, or null when there is nothing usable. */
    private fun capture(sbn: StatusBarNotification): CapturedNotification? {
        if (sbn.isOngoing) return null // foreground service entries, media controls, …
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // Big text takes precedence over the short text. Text lines are appended after it.
        val text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            ?: extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            ?.joinToString("\n") { it.toString() }.orEmpty()

        val pkg = sbn.packageName
        // Falls back to the package name when the app info or label can't be looked up.
        val label = runCatching {
            val pm = packageManager
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") pm.getApplicationInfo(pkg, 0)
            }
            pm.getApplicationLabel(info).toString()
        }.getOrDefault(pkg)

        // Blank parts are dropped, so no leading or trailing newline appears.
        return CapturedNotification(pkg, label, title, listOf(text, lines).filter { it.isNotBlank() }.joinToString("\n"), sbn.postTime, sbn.key)
    }
}
