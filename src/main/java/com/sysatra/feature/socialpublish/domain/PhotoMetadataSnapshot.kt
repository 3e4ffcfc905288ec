/*
 * Per-photo capture time, location and place name; all but ref nullable.
 */
package com.sysatra.feature.socialpublish.domain

data class PhotoMetadataSnapshot(
    val ref: String,
    val takenAtMillis: Long?,
    val latitude: Double?,
    val longitude: Double?,
    val placeName: String?,
)
