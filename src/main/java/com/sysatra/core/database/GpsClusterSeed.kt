package com.sysatra.core.database

/** Media id with its GPS coordinates. */
data class GpsClusterSeed(
    val mediaId: Long,
    val latitude: Double,
    val longitude: Double
)
