/*
 * Immutable record of one cluster's coordinates, member media ids and grid key.
 */
package com.sysatra.feature.timeline

data class GeocodingBatchClusterClaim(
    val clusterId: String,
    val latitude: Double,
    val longitude: Double,
    val mediaIds: List<Long>,
    val gridKey: String,
)
