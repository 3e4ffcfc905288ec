/*
 * When the state holds a chip, selects it on the timeline view model and only then consumes the
 * chip handoff, while a null state does nothing.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.State

internal suspend fun selectPendingOrganizingChip(
    viewModel: TimelineViewModel,
    pendingOrganizingChipState: State<TimelineLibraryChip?>,
) {
    pendingOrganizingChipState.value?.let { chip ->
        viewModel.selectChip(chip)
        TimelineChipHandoff.consume()
    }
}
