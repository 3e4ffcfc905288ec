/*
 * Treats a jump as a no-op when the viewport day is known and falls in the target's calendar month
 * in the given zone; an unknown viewport always allows the jump.
 */
package com.sysatra.feature.timeline

import java.util.Locale
import java.util.TimeZone

object TimeScrubberJumpPolicy {
    fun isNoop(
        targetDayMillis: Long,
        viewportDayMillis: Long?,
        timeZone: TimeZone = TimeZone.getDefault(),
        locale: Locale = Locale.getDefault(),
    ): Boolean = viewportDayMillis != null &&
        TimeScrubberCatalogBuilder.sameMonth(
            leftMillis = targetDayMillis,
            rightMillis = viewportDayMillis,
            timeZone = timeZone,
            locale = locale,
        )
}
