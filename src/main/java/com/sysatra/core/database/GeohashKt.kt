/*
 * Assigns an asset its geohash cell; assets lacking either coordinate come back unchanged.
 */
@file:JvmName("GeohashKt")

package com.sysatra.core.database

/** Fills [LocalAssetEntity.placeClusterId] as Geohash-7 when coordinates exist. */
fun LocalAssetEntity.withGeohash7Cluster(): LocalAssetEntity {
    val lat = latitude ?: return this
    val lon = longitude ?: return this
    val cell = Geohash.encode(lat, lon, Geohash.CLUSTER_PRECISION)
    // Returns the same instance when the stored cell already matches.
    return if (placeClusterId == cell) this else copy(placeClusterId = cell)
}
