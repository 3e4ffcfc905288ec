/*
 * Re-syncs the albums UI state with the view model's derived snapshot store on each emitted set.
 * Every shown album's photo count is replaced by the store's group count, the total is recomputed
 * from that list, and the snapshot version is recorded.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AlbumsSnapshotCollector(
    private val model: AlbumsViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // The snapshot is read once, before the update, so any retry of the update lambda reuses
        // the same snapshot and version.
        val snapshot = model.derivedSnapshotStore.snapshot()
        val canIncludeLifecycleMerge =
            AlbumsScopedRefreshPolicy.shouldMergeLifecycleCountsOnPostprocessRefresh()
        model._uiState.update { state ->
            val currentAlbums = state.displayAlbums
            val albumsWithSnapshotCounts: List<AlbumDto> = currentAlbums.map { album ->
                val liveIndexed = model.derivedSnapshotStore.groupCount(album)
                // When the counts differ, the count takes the live value. For example, a shown count
                // of 12 and an indexed count of 15 give 15.
                if (album.photoCount != liveIndexed) {
                    album.copy(photoCount = liveIndexed)
                } else {
                    album
                }
            }
            // The total is computed from the already-corrected list, and the same groupCount
            // lookup is passed to the helper.
            val postprocessSummary = com.sysatra.feature.albums.AlbumsHomeCounts.totalPhotoCount(
                albums = albumsWithSnapshotCounts,
                groupCountFor = { album -> model.derivedSnapshotStore.groupCount(album) },
            )
            state.copy(
                displayAlbums = albumsWithSnapshotCounts,
                totalPhotoCount = postprocessSummary,
                lifecycleCounts = if (canIncludeLifecycleMerge) {
                    snapshot.lifecycleCounts
                } else {
                    // When merging is off, the old lifecycle counts stay, although the version
                    // below still advances.
                    state.lifecycleCounts
                },
                derivedSnapshotVersion = snapshot.version,
            )
        }
    }
}
