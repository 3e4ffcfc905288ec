/*
 * Holds optional coordinates, capture time and place names; any field may be null.
 */
package com.sysatra.feature.socialpublish.domain

data class AutoFillRecordSnapshot(
    val latitude: Double?,
    val longitude: Double?,
    val takenAtMillis: Long?,
    val placeName: String? = null,
    val placeClusterDisplayName: String? = null,
)
