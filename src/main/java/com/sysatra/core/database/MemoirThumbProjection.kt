package com.sysatra.core.database

/**
 * Internal projection for memoir thumb loading — includes uri and live-photo flag.
 */
data class MemoirThumbProjection(
    val mediaId: Long,
    val uri: String,
    val durationMs: Long = 0,
    val isLivePhoto: Boolean = false,
    val contentKindRaw: String? = null,
    val dateTakenMillis: Long = 0,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val width: Int = 0,
    val height: Int = 0,
    val placeName: String? = null
)
