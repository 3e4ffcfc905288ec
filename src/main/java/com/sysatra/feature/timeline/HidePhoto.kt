package com.sysatra.feature.timeline

import kotlin.coroutines.cancellation.CancellationException

/** Hides the photo together with the other members of its display units; failures are ignored. */
internal suspend fun TimelineViewModel.hidePhotoOnce(photoId: Long) {
    runCatching {
        // Expand to every member of the photo's display units; fall back to the photo itself.
        val expanded = TimelineSelectionExpansion.expandDisplayUnits(
            setOf(photoId),
            repository.timelinePhotos.value,
        )
        val durableIds: List<Long> = expanded.ifEmpty { listOf(photoId) }
        // Taken once, before the write, so every overlaid photo gets the same hide time.
        val at = System.currentTimeMillis()
        val affected = repository.markHiddenBatch(durableIds)
        // The overlay covers both the ids reported by the repository and the requested ids.
        val overlayIds = (affected + durableIds).distinct()
        applyOptimisticUserScopePatch(
            photoIds = overlayIds,
            action = UserScopeMutationHelper.Action.Hide(at),
        )
        // Reached only if every step above succeeded; any throw leaves the viewer open.
        dismissViewer()
    }.onFailure { if (it is CancellationException) throw it }
}
