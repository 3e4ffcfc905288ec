/*
 * Narrows a list of photos by the active filter tokens. A photo stays only if it passes the check
 * for every token in the set. The year and month checks depend on the current time, which callers
 * can inject through nowMillis for repeatable results.
 */
package com.sysatra.feature.timeline

import java.util.Calendar
import java.util.Locale
import kotlin.ranges.LongRange

/**
 * 在已有查询命中结果上叠加筛选条件（live、媒体类型、时间范围），不执行新一轮搜索。
 */
object TimelineSearchFilterOverlay {
    fun filter(
        records: List<TimelinePhoto>,
        tokens: Set<TimelineSearchFilterToken>,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<TimelinePhoto> {
        // With no tokens, the input list itself is returned unfiltered.
        if (tokens.isEmpty()) return records
        return records.filter { photo -> matches(photo, tokens, nowMillis) }
    }

    fun matches(
        photo: TimelinePhoto,
        tokens: Set<TimelineSearchFilterToken>,
        nowMillis: Long,
    ): Boolean {
        // A photo flagged as live is still rejected if it is also a video.
        if (TimelineSearchFilterToken.LivePhoto in tokens && (!photo.isLivePhoto || photo.isVideo)) {
            return false
        }
        if (TimelineSearchFilterToken.PhotosOnly in tokens && photo.isVideo) {
            return false
        }
        if (TimelineSearchFilterToken.ThisYear in tokens) {
            // The range runs from local midnight on January 1 up to nowMillis. This means photos
            // dated after now are excluded.
            val thisYearRange = thisYearRange(nowMillis)
            if (photo.dateTakenMillis !in thisYearRange) return false
        }
        if (TimelineSearchFilterToken.LastMonth in tokens) {
            // The month range comes from the search engine's date parser for a fixed phrase. If
            // that parse yields null, every photo fails this token.
            val monthRange = TimelineSearchEngine.parseDateRange("上个月")
            if (monthRange == null || photo.dateTakenMillis !in monthRange) return false
        }
        return true
    }

    internal fun thisYearRange(nowMillis: Long): LongRange {
        // The calendar uses the default time zone, and the locale only affects calendar
        // conventions.
        val calendar = Calendar.getInstance(Locale.CHINA).apply {
            timeInMillis = nowMillis
            set(get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return calendar.timeInMillis..nowMillis
    }
}
