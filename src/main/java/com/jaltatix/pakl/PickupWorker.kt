/*
 * Sends a pickup report, or its undo, for one id to the server using the saved token. enqueue
 * queues it as expedited work that needs a network connection and has a unique name per id. doWork
 * retries failed calls, then refreshes the cached summary, the local picked mark and the display.
 */
package com.jaltatix.pakl

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reports a pickup (or its undo) to the server in the background, retrying while the call fails.
class PickupWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val prefs = Prefs(ctx)
        // A missing id or token ends with success, so the work is never retried.
        val id = inputData.getString("id") ?: return@withContext Result.success()
        val undo = inputData.getBoolean("undo", false)
        val token = prefs.token ?: return@withContext Result.success()
        val api = Api(token = token)

        runCatching { api.pickedUp(id, undo) }.onFailure {
            // runAttemptCount starts at 0, so runs 0 to 7 retry and a ninth failing run gives up.
            return@withContext if (runAttemptCount < 8) Result.retry() else Result.failure()
        }

        // The pickup was reported: refresh the cached summary and the display.
        runCatching { prefs.summaryJson = api.summary() }
        // Only a real pickup clears its recently-picked mark; an undo leaves it.
        if (!undo) prefs.markPicked(id, false)
        Display.refresh(ctx)
        Result.success()
    }

    override suspend fun getForegroundInfo() = Display.working(applicationContext, "Reporting pickup")

    companion object {
        fun enqueue(ctx: Context, id: String, undo: Boolean) {
            val request = OneTimeWorkRequestBuilder<PickupWorker>()
                .setInputData(workDataOf("id" to id, "undo" to undo))
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // Reports for the same id run in order, and a failed or cancelled earlier one is
            // replaced.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "pakl-pickup-$id", ExistingWorkPolicy.APPEND_OR_REPLACE, request
            )
        }
    }
}
