package com.jaltatix.pakl

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.Backend

const val TOKEN = "test-token"

val ctx: Context get() = RuntimeEnvironment.getApplication()

/** Starts the backend stand-in on the example state and points the app at it. */
fun startBackend(): Backend = Backend(JSONObject(File("stubs/backend.json").readText()), TOKEN).also {
    System.setProperty("pakl.base", it.base)
}

/** Gives the device a validated network, so that WorkManager runs CONNECTED work. */
fun validatedNetwork() {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
}

fun works(name: String): List<WorkInfo> = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get()

/** Waits for each request of the unique work to have run: finished, or back in the queue to retry. */
fun awaitRun(name: String) {
    val end = System.currentTimeMillis() + 20_000
    while (works(name).let { it.isEmpty() || !it.all { w -> w.state.isFinished || w.state == WorkInfo.State.ENQUEUED && w.runAttemptCount > 0 } }) {
        check(System.currentTimeMillis() < end) { "$name did not run: ${works(name)}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** WorkManager keeps its instance in statics, which outlive the app of one test. */
fun resetWorkManager() {
    listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
}
