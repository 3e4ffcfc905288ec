package com.sysatra.feature.timeline

/**
 * Detaches the photo from its scene and passes the resulting stay-photo id to [onStayId].
 * Failures pass null.
 */
internal suspend fun TimelineViewModel.detachFromScene(
    photoId: Long,
    onStayId: (Long?) -> Unit,
) {
    val stayId =
        runCatching {
            applySceneMutation {
                repository.detachFromSceneWithPlan(
                    photoId = photoId,
                    visibleGridIds = visibleGridIds(),
                )
            }
        }.getOrNull()
    // Runs on both paths; a failed mutation passes null instead of skipping the callback.
    onStayId(stayId)
}
