/*
 * Indexes grid projections two ways and resolves an album item, preferring its local media id over
 * its fingerprint.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetGridProjection

data class AlbumDetailProjectionMaps(
    val byMediaId: Map<String, LocalAssetGridProjection>,
    val byFingerprint: Map<String, LocalAssetGridProjection>,
) {
    fun resolve(localAssetId: String?, fingerprintId: String): LocalAssetGridProjection? {
        if (localAssetId != null) {
            // A miss on the media id falls through to the fingerprint lookup.
            byMediaId[localAssetId]?.let { return it }
        }
        return byFingerprint[fingerprintId]
    }

    fun assetsByLocalIdForAiBatch(): Map<String, LocalAssetGridProjection> = byMediaId
}
