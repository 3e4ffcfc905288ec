package com.sysatra.feature.shared

interface AlbumPinnedCoverSource {
    /**
     * Returns the pinned local asset ID for [albumId], or null when there is none.
     */
    suspend fun pinnedLocalAssetId(albumId: String): String?
}
