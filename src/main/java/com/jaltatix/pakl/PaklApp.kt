package com.jaltatix.pakl

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on first use, since no manifest merger brings in its start-up provider. */
class PaklApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
