/*
 * Applies a SceneMutationPlan to the timeline state and reports the outcome. The burst-index patch
 * goes into the SceneIndexStore first, so the snapshot mutations, the decoration update and any
 * grid patch all read the patched index. If the plan needs a full grid recompute, no UI state is
 * produced and the filter counts are marked for refresh. Otherwise GridPatchApplier derives a
 * patched TimelineUiState from the plan.
 */
package com.sysatra.feature.timeline

/**
 * Applies a [SceneMutationPlan] to in-memory timeline scene state:
 * index patch, snapshot mutations, and optional [GridPatchApplier] grid patch or refresh fallback.
 */
object SceneMutationExecutor {

    /**
     * patchedUiState is null exactly when the plan requested a full grid recompute, and the caller
     * must then rebuild the grid itself.
     */
    data class Result(
        val updatedPhotos: List<TimelinePhoto>,
        val updatedPhotosById: Map<Long, TimelinePhoto>,
        val patchedUiState: TimelineUiState?,
        val filterCountDelta: FilterCountDelta,
        val plan: SceneMutationPlan
    )

    fun execute(
        plan: SceneMutationPlan,
        photos: List<TimelinePhoto>,
        currentUiState: TimelineUiState,
        indexStore: SceneIndexStore
    ): Result {
        indexStore.applyBurstPatch(plan.burstIndexPatch)

        val updatedPhotos = applySnapshotMutations(
            photos = photos,
            mutations = plan.snapshotMutations,
            burstIndex = indexStore.currentBurstIndex()
        )
        /**
         * If ids repeat in the list, associateBy keeps the last photo for each id.
         */
        val updatedPhotosById = updatedPhotos.associateBy { it.id }
        indexStore.applyDecorationOnly(plan.decoration, updatedPhotosById)

        /**
         * Filter counts change only on full recompute; incremental plans are treated as leaving
         * them unchanged.
         */
        val filterCountDelta = if (plan.needsFullGridRecompute) {
            FilterCountDelta.refresh
        } else {
            FilterCountDelta.unchanged
        }

        val patchedUi = if (plan.needsFullGridRecompute) {
            null
        } else {
            GridPatchApplier.applyPlanToUiState(
                uiState = currentUiState,
                plan = plan,
                updatedPhotosById = updatedPhotosById,
                burstIndex = indexStore.currentBurstIndex()
            )
        }

        return Result(
            updatedPhotos = updatedPhotos,
            updatedPhotosById = updatedPhotosById,
            patchedUiState = patchedUi,
            filterCountDelta = filterCountDelta,
            plan = plan
        )
    }
}
