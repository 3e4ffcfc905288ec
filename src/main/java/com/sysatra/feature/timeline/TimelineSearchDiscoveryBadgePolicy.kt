/*
 * Clamps the nearby photo count used for the badge, so negative inputs show as 0.
 */
package com.sysatra.feature.timeline

internal object TimelineSearchDiscoveryBadgePolicy {
    fun nearbyPhotoBadgeCount(nearbyPhotoCount: Int): Int = nearbyPhotoCount.coerceAtLeast(0)
}
