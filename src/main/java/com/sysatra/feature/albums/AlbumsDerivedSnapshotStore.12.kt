package com.sysatra.feature.albums

import javax.inject.Singleton

@Singleton
class AlbumsDerivedSnapshotStore(
    private val localMetaStore: AlbumLocalMetaStore,
) {
    private fun shareUploadProgressOf(
        progressByAlbumId: Map<String, AlbumShareUploadProgress>,
        albumId: String,
    ): AlbumShareUploadProgress? =
        progressByAlbumId[albumId]

    private fun shareUploadedAssetIdsOf(
        uploadedAssetIdsByAlbumId: Map<String, Set<String>>,
        albumId: String,
        @Suppress("UNUSED_PARAMETER") assetIds: Collection<String>,
    ): Set<String> =
        uploadedAssetIdsByAlbumId[albumId].orEmpty()

    // Writes only the counts that differ from what is already stored.
    private suspend fun persistComputedGroupCounts(counts: Map<String, Int>) {
        // Empty input never touches the store.
        if (counts.isEmpty()) return
        // Existing counts are fetched in one call for every album.
        val existingCounts = localMetaStore.foldedGroupCountsByAlbumId(counts.keys)
        counts.forEach { (albumId, count) ->
            if (existingCounts[albumId] != count) {
                localMetaStore.saveFoldedGroupCount(albumId, count)
            }
        }
    }
}
