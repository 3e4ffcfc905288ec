/*
 * Persists one flag marking the first-use guide as seen, and offers the guide only while the rail
 * is in Track and the flag is unset.
 */
package com.sysatra.feature.timeline

import android.content.Context

/** 首次使用引导只记录本机交互历史。 */
internal object TimeScrubberGuideStore {
    private const val Prefs = "timeline_time_scrubber"
    private const val Seen = "guide_seen"

    fun shouldShow(context: Context, phase: TimeScrubberPhase): Boolean =
        phase == TimeScrubberPhase.Track &&
            !context.applicationContext
                .getSharedPreferences(Prefs, Context.MODE_PRIVATE)
                .getBoolean(Seen, false)

    fun markSeen(context: Context) {
        context.applicationContext
            .getSharedPreferences(Prefs, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(Seen, true)
            .apply()
    }
}
