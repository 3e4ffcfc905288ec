/*
 * Carries one Room query row per photo: id, uri, capture time, size and location.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo

/**
 * Size defaults to 0; place names and coordinates default to null.
 */
data class LocalAssetPersonPhotoProjection(
    val mediaId: Long,
    val uri: String,
    val dateTakenMillis: Long,
    val width: Int = 0,
    val height: Int = 0,
    @ColumnInfo(name = "place_name") val placeName: String? = null,
    @ColumnInfo(name = "place_cluster_display_name") val placeClusterDisplayName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null
)
