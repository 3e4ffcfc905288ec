package com.sysatra.core.database

/**
 * Width and height default to 0; place and coordinate fields default to null.
 */
data class LocalAssetPersonPhotoProjection(
    val mediaId: Long,
    val uri: String,
    val dateTakenMillis: Long,
    val width: Int = 0,
    val height: Int = 0,
    val placeName: String? = null,
    val placeClusterDisplayName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null
)
