/*
 * Chooses between the resolver's normal lookup and its after-server-miss lookup for one coordinate
 * pair.
 */
package com.sysatra.feature.timeline

internal suspend fun GeocodingQueue.resolveOutcomePlaceName(
    latitude: Double,
    longitude: Double,
    afterServerMiss: Boolean,
): String? {
    return if (afterServerMiss) {
        geocodingResolver.resolvePlaceNameAfterServerMiss(latitude, longitude)
    } else {
        geocodingResolver.resolvePlaceName(latitude, longitude)
    }
}
