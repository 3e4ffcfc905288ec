/*
 * Sums a year's timeline rows into trip, photo and video totals, counting one trip per row; the
 * overload that takes skipped IDs drops rows whose id is listed before counting.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 年度海报概览：出行次数、照片数与视频数。
 */
data class TimelinePosterYearStats(
    val tripCount: Int,
    val photoCount: Int,
    val videoCount: Int,
) {
    companion object {
        fun compute(rows: List<MemoryTimelineAxisRow>): TimelinePosterYearStats =
            TimelinePosterYearStats(
                tripCount = rows.size,
                photoCount = rows.sumOf { it.photoCount },
                videoCount = rows.sumOf { it.videoCount },
            )

        /**
         * 概览时排除已被跳过的行。
         */
        fun compute(
            rows: List<MemoryTimelineAxisRow>,
            skippedRowIds: Set<String>,
        ): TimelinePosterYearStats {
            // With nothing skipped, the plain overload gives the same totals.
            if (skippedRowIds.isEmpty()) return compute(rows)
            var trips = 0
            var photos = 0
            var videos = 0
            for (r in rows) {
                // For example, three rows with 2, 0 and 5 photos where the second is skipped give
                // 2 trips and 7 photos.
                if (r.id in skippedRowIds) continue
                trips += 1
                photos += r.photoCount
                videos += r.videoCount
            }
            return TimelinePosterYearStats(trips, photos, videos)
        }
    }
}
