package com.jaltatix.pakl

import android.widget.RemoteViews

/** Fills the two count TextViews. */
object Counts {
    fun bind(v: RemoteViews, s: Summary?) {
        // With no summary, both counts show a dash.
        v.setTextViewText(R.id.nWaiting, s?.waiting?.toString() ?: "–")
        v.setTextViewText(R.id.nTransit, s?.inTransit?.toString() ?: "–")
    }
}
