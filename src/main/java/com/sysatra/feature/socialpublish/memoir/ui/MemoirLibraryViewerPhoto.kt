/*
 * Holds one viewer item; only id, uri, kind flags and duration are required, and the other
 * metadata defaults to 0 or null.
 */
package com.sysatra.feature.socialpublish.memoir.ui

data class MemoirLibraryViewerPhoto(
    val mediaId: Long,
    val uri: String,
    val isVideo: Boolean,
    val isLivePhoto: Boolean,
    val durationMs: Long,
    val dateTakenMillis: Long = 0L,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val width: Int = 0,
    val height: Int = 0,
    /** 可读地点名；可能为 null */
    val placeName: String? = null,
)
