/*
 * Counts how many rows pending local assets would occupy once grouped: each distinct duplicate or
 * burst group counts once, and each ungrouped asset counts on its own. Ids are parsed to Long and
 * looked up in the projection map. sceneGroupKey prefers a duplicate group, then a burst group
 * when scene grouping is on.
 */
package com.sysatra.feature.albums

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.LocalAssetGridProjection

object AlbumSyncPendingCounts {
    fun foldedGroupsTouchingPending(
        pendingLocalIds: Collection<String>,
        assetsById: Map<Long, LocalAssetGridProjection>,
    ): Int {
        val pendingIds = pendingLocalIds
            .mapNotNull { it.toLongOrNull() }
            .toSet()
        if (pendingIds.isEmpty()) {
            // If no id parses as a number, the count falls back to the non-blank raw strings, so
            // ["a", " "] gives 1.
            return if (pendingLocalIds.isEmpty()) 0 else pendingLocalIds.count { it.isNotBlank() }
        }
        val pendingGroupKeys = mutableSetOf<String>()
        var pendingWithoutGroup = 0
        for (assetId in pendingIds) {
            val asset = assetsById[assetId]
            val key = sceneGroupKey(asset, assetsById)
            if (key != null) {
                pendingGroupKeys.add(key)
            } else {
                pendingWithoutGroup += 1
            }
        }
        // Pending 1 and 2 share duplicate group "x" and 3 has no group, giving 1 + 1 = 2; ids
        // missing from the map count as ungrouped.
        return pendingGroupKeys.size + pendingWithoutGroup
    }

    private fun sceneGroupKey(
        asset: LocalAssetGridProjection?,
        assetsById: Map<Long, LocalAssetGridProjection>,
    ): String? {
        if (asset == null) return null
        val dupId = asset.duplicateGroupId?.takeIf { it.isNotBlank() }
        // A group id matters only when at least two assets in the map share it, found by scanning
        // every value.
        if (dupId != null && assetsById.values.count { it.duplicateGroupId == dupId } >= 2) {
            return "dup:$dupId"
        }
        if (!SceneGroupingFeature.isEnabled()) return null
        val burstId = asset.burstGroupId?.takeIf { it.isNotBlank() }
        if (burstId != null && assetsById.values.count { it.burstGroupId == burstId } >= 2) {
            return "burst:$burstId"
        }
        return null
    }
}
