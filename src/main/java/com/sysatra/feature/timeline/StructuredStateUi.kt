/*
 * Builds a new TimelineSearchUiState through computeTimelineSearchUiState from the library inputs
 * and current state, using the bundle's query fields only when the flag in hitsFailed is true.
 */
package com.sysatra.feature.timeline

private class StructuredStateUi {
    suspend operator fun invoke(
        bundle: TimelineSearchViewModel.QueryBundle,
        trimmed: String,
        inputs: TimelineSearchViewModel.LibraryInputs,
        current: TimelineSearchUiState,
        hitsFailed: Pair<List<String>, Boolean>,
    ): TimelineSearchUiState {
        val (hits, failed) = hitsFailed
        // With the flag false, every query field falls back to empty: blank queries, no anchor, no
        // tokens and a null chip and ids, so only inputs and the current state shape the result.
        val immediate = if (failed) bundle.immediate else ""
        val q = if (failed) trimmed else ""
        val nearby = if (failed) bundle.nearby else null
        // True only when both the flag and the bundle's nearbyFailed are true.
        val nearbyFailed = failed && bundle.nearbyFailed
        val tokens = if (failed) bundle.tokens else emptySet()
        val chip = if (failed) bundle.chipId else null
        val chipIds = if (failed) bundle.exactMediaIds else null
        return computeTimelineSearchUiState(
            immediateQuery = immediate,
            debouncedQuery = q,
            pool = inputs.pool,
            localities = inputs.localities,
            personIndex = inputs.personIndex,
            placeTexts = inputs.placeTexts,
            nearbyAnchor = nearby,
            nearbyLocationFailed = nearbyFailed,
            filterTokens = tokens,
            activeChipId = chip,
            exactMediaIds = chipIds,
            preparedDiscovery = current,
        )
    }
}
