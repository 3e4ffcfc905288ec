/*
 * Runs one export of the chosen year groups. It marks the shared run state Busy, then replaces it
 * with the ExportRunState that exportSelection returns.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.sysatra.core.database.MemoirThumbProjection
import com.sysatra.feature.socialpublish.memoir.domain.MemoryCityCluster
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterExportMode
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearGroup

internal suspend fun exportSelectedGroups(
    selectedGroups: List<TimelinePosterYearGroup>,
    exportState: MutableState<ExportRunState>,
    context: Context,
    thumbs: Map<String, MemoirThumbProjection>,
    viewModel: TimelinePosterExportViewModel,
    preferredByRowId: Map<String, List<String>>,
    excludedByRowId: Map<String, Set<String>>,
    skippedRowIds: Set<String>,
    languages: List<String>,
    clusters: List<MemoryCityCluster>,
    mode: MutableState<TimelinePosterExportMode>,
) {
    // Set before the suspending call so that anything observing exportState sees the run in
    // progress until exportSelection returns. If that call throws, the assignment below never runs
    // and the state stays Busy.
    exportState.value = ExportRunState.Busy
    // Every input is passed through unchanged, and the returned value becomes this run's final
    // state.
    exportState.value = exportSelection(
        context = context,
        thumbs = thumbs,
        viewModel = viewModel,
        preferredByRowId = preferredByRowId,
        excludedByRowId = excludedByRowId,
        skippedRowIds = skippedRowIds,
        languages = languages,
        clusters = clusters,
        mode = mode,
        selectedGroups = selectedGroups,
    )
}
