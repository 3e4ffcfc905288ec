/*
 * Asks the repository to set the burst representative for a photo, passing the ids currently
 * visible in the grid.
 */
package com.sysatra.feature.timeline

internal suspend fun TimelineViewModel.setBurstRepresentativeBody(photoId: Long) =
      repository.setBurstRepresentativeWithPlan(
        photoId,
        visibleGridIds(),
      )
