/*
 * Video list sort order, stored as a raw string and read back via fromPersistedRaw.
 */
package com.sysatra.feature.timeline

import androidx.annotation.StringRes

/** 视频分区列表内排序：拍摄时间或时长。 */
enum class TimelineVideoSortOrder(val persistedRaw: String) {
    TakenAtDesc("takenAtDesc"),
    DurationDesc("durationDesc"),
    ;

    fun isDurationDesc(): Boolean = this == DurationDesc

    @StringRes
    fun titleRes(): Int =
        when (this) {
            TakenAtDesc -> R.string.timeline_video_sort_taken_at
            DurationDesc -> R.string.timeline_video_sort_duration
        }

    companion object {
        /**
         * Used for new state and for unreadable stored values.
         */
        val DEFAULT: TimelineVideoSortOrder = TakenAtDesc

        /** 平铺视频 section 的标题占位。 */
        const val FLAT_SECTION_TITLE: String = "__flat_video__"

        /**
         * Null or unknown strings, such as "foo", fall back to DEFAULT, so a bad stored value
         * never throws.
         */
        fun fromPersistedRaw(raw: String?): TimelineVideoSortOrder {
            return when (raw) {
                DurationDesc.persistedRaw -> DurationDesc
                TakenAtDesc.persistedRaw -> TakenAtDesc
                else -> DEFAULT
            }
        }
    }
}
