package com.sysatra.core.database

import androidx.room.ColumnInfo

/**
 * Internal projection for memoir thumb loading — includes uri and live-photo flag.
 */
data class MemoirThumbProjection(
    val mediaId: Long,
    val uri: String,
    @ColumnInfo(name = "duration_ms") val durationMs: Long = 0,
    @ColumnInfo(name = "is_live_photo") val isLivePhoto: Boolean = false,
    @ColumnInfo(name = "content_kind_raw") val contentKindRaw: String? = null,
    val dateTakenMillis: Long = 0,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val width: Int = 0,
    val height: Int = 0,
    @ColumnInfo(name = "place_name") val placeName: String? = null
)
