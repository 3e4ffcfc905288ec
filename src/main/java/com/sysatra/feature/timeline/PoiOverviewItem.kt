package com.sysatra.feature.timeline

/** POI 总览卡片。 */
data class PoiOverviewItem(
    val id: String,
    val displayName: String,
    val photoCount: Int,
    val lastTakenMillis: Long,
    val isConfirmed: Boolean,
    val thumbnailUri: String?,
    val searchQuery: String,
    val centerLatitude: Double? = null,
    val centerLongitude: Double? = null,
    val boundMediaIds: List<Long> = emptyList(),
    val nearbyMediaIds: List<Long> = emptyList(),
    val nearbyPhotoCount: Int = 0,
)
