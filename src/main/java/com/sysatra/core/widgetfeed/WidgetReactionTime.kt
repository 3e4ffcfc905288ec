package com.sysatra.core.widgetfeed

import java.time.Instant

/** Time helpers for widget reactions. */
object WidgetReactionTime {
    /** Best-effort ISO-8601 -> Unix epoch seconds; falls back to now if unparseable. */
    fun parseIso(iso: String): Double =
        runCatching { Instant.parse(iso).epochSecond.toDouble() }
            .getOrElse { nowEpochSeconds() }

    /**
     * Keeps milliseconds as a fraction, so 1500 ms gives 1.5 seconds.
     */
    fun nowEpochSeconds(): Double = System.currentTimeMillis() / 1000.0
}
