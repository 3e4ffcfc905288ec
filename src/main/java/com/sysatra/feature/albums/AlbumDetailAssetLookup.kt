/*
 * Fetches grid projection rows for album photos by local media id and by server fingerprint id,
 * and returns them as two string-keyed lookup maps.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.getGridProjectionByFingerprintIdsSafe
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe

/**
 * Builds projection maps for album photo rows, keyed by local media id and by server fingerprint id.
 */
suspend fun LocalAssetDao.loadAlbumDetailProjections(
    localAssetIds: List<String>,
    fingerprintIds: List<String>,
): AlbumDetailProjectionMaps {
    // Ids that are not numeric, such as "abc", are dropped before the query.
    val mediaIds = localAssetIds.mapNotNull { it.toLongOrNull() }
    val localRows = getGridProjectionByMediaIdsSafe(mediaIds)
    val assetsByLocalId = localRows.associateBy { it.mediaId.toString() }
    val fingerprintRows = getGridProjectionByFingerprintIdsSafe(fingerprintIds)
    // Null or blank fingerprints are filtered out first so the !! below cannot throw; a repeated
    // key keeps the last row.
    val assetsByFingerprintId = fingerprintRows
        .filter { !it.serverFingerprintId.isNullOrBlank() }
        .associateBy { it.serverFingerprintId!! }
    return AlbumDetailProjectionMaps(
        byMediaId = assetsByLocalId,
        byFingerprint = assetsByFingerprintId,
    )
}
