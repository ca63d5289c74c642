/*
 * Handles notification actions. It rebuilds a Pickup from the intent extras and then acts on the
 * intent's action. Marking a pickup as picked stores it locally, replaces the notification with a
 * confirmation, removes the id from postedPickups, enqueues the worker and refreshes the display.
 * Undo reverses the local flag and cancels the confirmation. The companion's intent() writes the
 * same extras that onReceive reads, so the two must stay in step.
 */
package com.jaltatix.pakl

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat

/**
 * Handles "Copy PIN" (clipboard) and "Picked up"/"Undo" (local state, confirmation, worker).
 * Fields arrive as extras on the PendingIntent.
 */
class PickupReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getStringExtra(EXTRA_ID)
        // A missing notification id reads as 0.
        val nid = intent.getIntExtra(EXTRA_NID, 0)
        val pickup = Pickup(
            id = id,
            title = intent.getStringExtra(EXTRA_TITLE) ?: "",
            carrier = intent.getStringExtra(EXTRA_CARRIER) ?: "",
            place = intent.getStringExtra(EXTRA_PLACE),
            pin = intent.getStringExtra(EXTRA_PIN),
            deadline = intent.getStringExtra(EXTRA_DEADLINE)
        )
        val prefs = Prefs(ctx)
        val nm = NotificationManagerCompat.from(ctx)
        when (intent.action) {
            // Picked and Undo do nothing without a pickup id.
            ACTION_PICKED -> if (id != null) {
                prefs.markPicked(id, true)
                // A failure to post the confirmation is swallowed, so the state change, worker and
                // refresh still run.
                runCatching { nm.notify(nid, Display.buildPickedConfirmation(ctx, pickup, nid).build()) }
                // The confirmation reuses nid, replacing the original notification in place.
                prefs.postedPickups = prefs.postedPickups - nid
                PickupWorker.enqueue(ctx, id, false)
                Display.refresh(ctx)
            }
            ACTION_UNDO -> if (id != null) {
                prefs.markPicked(id, false)
                nm.cancel(nid)   // the confirmation
                // Undo enqueues the same worker with the flag set to true instead of false.
                PickupWorker.enqueue(ctx, id, true)
            }
            ACTION_COPY -> {
                // Copy does nothing when the pickup carries no PIN.
                val pin = pickup.pin ?: return
                ctx.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("Pakl PIN", pin))
                // Android 13+ shows its own confirmation; don't double up
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(ctx, "PIN ${Summary.groupPin(pin)} copied", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        const val ACTION_COPY = "com.jaltatix.pakl.COPY_PIN"
        const val ACTION_PICKED = "com.jaltatix.pakl.PICKED_UP"
        const val ACTION_UNDO = "com.jaltatix.pakl.UNDO_PICKED_UP"
        private const val EXTRA_ID = "id"
        private const val EXTRA_NID = "nid"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CARRIER = "carrier"
        private const val EXTRA_PLACE = "place"
        private const val EXTRA_PIN = "pin"
        private const val EXTRA_DEADLINE = "deadline"

        /**
         * The request code hashes the action with the pickup id, or with nid when the id is null.
         * Each action for each pickup therefore gets its own PendingIntent, and
         * FLAG_UPDATE_CURRENT replaces its extras.
         */
        fun intent(ctx: Context, action: String, p: Pickup, nid: Int): PendingIntent = PendingIntent.getBroadcast(
            ctx, (action + (p.id ?: nid.toString())).hashCode(),
            Intent(ctx, PickupReceiver::class.java).setAction(action)
                .putExtra(EXTRA_ID, p.id).putExtra(EXTRA_NID, nid)
                .putExtra(EXTRA_TITLE, p.title).putExtra(EXTRA_CARRIER, p.carrier)
                .putExtra(EXTRA_PLACE, p.place).putExtra(EXTRA_PIN, p.pin)
                .putExtra(EXTRA_DEADLINE, p.deadline),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
