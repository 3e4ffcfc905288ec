package com.sysatra.feature.shared

import com.sysatra.core.database.LocalAssetEntity

/** Supplies a [LocalAssetEntity] snapshot for a media id that is not yet indexed. */
interface UnindexedAssetSnapshotSource {
    /**
     * Null means no snapshot is available for this media id.
     */
    suspend fun snapshot(mediaId: Long): LocalAssetEntity?
}
