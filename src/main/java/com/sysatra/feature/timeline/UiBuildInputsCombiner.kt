/*
 * Packs five flow values into one UiBuildInputs and groups the album paths, readiness and
 * favorites flags into a UiBuildContext.
 */
package com.sysatra.feature.timeline

internal object UiBuildInputsCombiner {
    suspend operator fun invoke(
        bundle: TimelineViewModel.GridBuildBundle,
        observedAlbumPathIds: Map<Long, String>,
        libraryRepositoryReady: Boolean,
        favoritesAvailable: Boolean,
        includePhotoModels: Boolean,
    ) = TimelineViewModel.UiBuildInputs(
        bundle,
        TimelineViewModel.UiBuildContext(
            observedAlbumPathIds,
            libraryRepositoryReady,
            favoritesAvailable,
        ),
        includePhotoModels,
    )
}
