package com.sysatra.core.database

/**
 * Cluster center and geocoding progress; namesJson defaults to an empty JSON object.
 */
data class GeocodingClusterEntity(
    val id: String,
    val centerLatitude: Double,
    val centerLongitude: Double,
    val geocodingState: String,
    val geocodingAttempts: Int = 0,
    val manualAttempts: Int = 0,
    val geocodingVersion: Int = 0,
    val isoCountryCode: String? = null,
    val namesJson: String = "{}",
    val geocodedAtMillis: Long? = null
)
