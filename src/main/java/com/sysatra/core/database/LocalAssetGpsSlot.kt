/*
 * Holds one media item's location, size, place-metadata fingerprint and confirmation time, and
 * index time, read through Room.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo

/**
 * Coordinates and timestamps may be null, and width and height fall back to 0 when not supplied.
 */
data class LocalAssetGpsSlot(
    val mediaId: Long,
    val latitude: Double?,
    val longitude: Double?,
    @ColumnInfo(name = "place_metadata_fingerprint") val placeMetadataFingerprint: String? = null,
    @ColumnInfo(name = "place_metadata_confirmed_at") val placeMetadataConfirmedAt: Long? = null,
    val width: Int = 0,
    val height: Int = 0,
    @ColumnInfo(name = "indexed_at") val indexedAt: Long? = null,
)
