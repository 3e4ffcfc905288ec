/*
 * Holds one media asset row with its grid key; width and height default to zero, coordinates to
 * null.
 */
package com.sysatra.core.database

data class UnrecognizedPlaceAssetProjection(
    val mediaId: Long,
    val uri: String,
    val dateTakenMillis: Long,
    val width: Int = 0,
    val height: Int = 0,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val gridKey: String,
)
