/*
 * Runs a captured state snapshot through the photo refine pipeline, clears the refining flag, then
 * applies the refined order and collapsed groups to the view model's photo pool.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.service.refine.DraftPhotoRefinePipeline
import kotlinx.coroutines.flow.update

internal fun refinePhotosSnapshot(snapshot: SocialDraftEntryUiState, model: SocialDraftEntryViewModel, draftViewModel: SocialDraftViewModel) {
    val refined = DraftPhotoRefinePipeline.refine(
        snapshot.orderedRefs,
        snapshot.previewChannel,
        model.buildClipVectors(),
        model.buildSelectionCandidates(),
    )
    // Clear the in-progress flag once refinement is done
    model._state.update { it.copy(isRefiningPhotos = false) }
    // Pinned refs come from the snapshot, but the platform is read live from the draft view model
    // when the pool is applied.
    model.applyPhotoPoolSnapshot(
        refined.orderedRefs,
        refined.collapsedGroups,
        snapshot.draftPoolPinnedRefs,
        draftViewModel.uiState.value.platform,
    )
}
