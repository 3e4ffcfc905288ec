package com.sysatra.feature.timeline

/** Merges [sourceId] into [targetId] through the repository. */
internal suspend fun TimelineViewModel.mergePhotosInScene(
    sourceId: Long,
    targetId: Long,
): SceneMutationOutcome? =
    repository.mergePhotos(
        sourceId = sourceId,
        targetId = targetId,
        visibleGridIds = visibleGridIds(),
    )
