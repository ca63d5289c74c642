package com.jaltatix.pakl

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Uploads queued carrier notifications, caches the summary and repaints, retrying while it fails.
class RefreshWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val prefs = Prefs(ctx)
        val token = prefs.token ?: return@withContext Result.success()
        val api = Api(token = token)

        val result = runCatching {
            val items = Outbox.items(ctx)
            if (items.isNotEmpty()) {
                // The reply lists, in the order sent, whether each item was parsed.
                val parsed = JSONObject(api.sendNotifications(items)).optJSONArray("parsed")
                Outbox.remove(ctx, items)
                prefs.forwardedCount += items.size
                val done = items.filterIndexed { i, _ -> parsed?.optBoolean(i) == true }
                done.forEach { prefs.rememberParsed(it.fingerprint()) }
                if (prefs.dismissCarrierNotifications) CarrierListener.dismiss(done.map { it.key })
            }
            prefs.summaryJson = api.summary()
            prefs.lastError = null
        }.onFailure { prefs.lastError = it.message ?: it.toString() }

        // The update check runs at most once a day and never fails the refresh.
        val now = System.currentTimeMillis()
        if (result.isSuccess && now - prefs.lastUpdateCheck >= TimeUnit.DAYS.toMillis(1)) {
            runCatching { Updates.check(ctx, api.latestVersion()) }.onSuccess { prefs.lastUpdateCheck = now }
        }
        Display.refresh(ctx)
        when {
            result.isSuccess -> Result.success()
            runAttemptCount < 8 -> Result.retry()
            else -> Result.failure()
        }
    }

    override suspend fun getForegroundInfo() = Display.working(applicationContext, "Refreshing parcels")

    companion object {
        private fun connected() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        fun sendNow(ctx: Context) {
            val request = OneTimeWorkRequestBuilder<RefreshWorker>()
                .setConstraints(connected())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // A newer request replaces one still waiting, e.g. in a retry's back-off.
            WorkManager.getInstance(ctx).enqueueUniqueWork("pakl-refresh-now", ExistingWorkPolicy.REPLACE, request)
        }

        fun schedule(ctx: Context) {
            val request = PeriodicWorkRequestBuilder<RefreshWorker>(30, TimeUnit.MINUTES)
                .setConstraints(connected())
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "pakl-refresh", ExistingPeriodicWorkPolicy.KEEP, request
            )
        }
    }
}
