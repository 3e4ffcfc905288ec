/*
 * Binds a mutation outcome, photos and UI state so that one call executes the plan against the
 * view model's index store.
 */
package com.sysatra.feature.timeline

private class SceneMutationRun(
    private val vm: TimelineViewModel,
    private val outcome: SceneMutationOutcome,
    private val photos: List<TimelinePhoto>,
    private val currentUi: TimelineUiState,
) {
    /**
     * Returns whatever the executor returns.
     */
    suspend fun run() = SceneMutationExecutor.execute(
        plan = outcome.plan,
        photos = photos,
        currentUiState = currentUi,
        indexStore = vm.sceneIndexStore,
    )
}
