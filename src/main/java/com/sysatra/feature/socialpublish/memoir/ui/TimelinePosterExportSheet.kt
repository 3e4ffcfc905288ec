/*
 * A bottom sheet where the user picks years, an export mode, face exclusion and per-row skips
 * before exporting the memoir timeline as poster sheets. The timeline rows are grouped by year.
 * Year and mode choices stay local to the sheet, while skips live with the caller and change
 * through onToggleSkip, and the face switch is read from and written to the view model. The export
 * button launches a coroutine that runs the export over the selected groups. exportSelection
 * filters the rows, optionally drops photos with faces, fetches the thumbnails that are missing
 * and hands year groups to the exporter. Its result is mapped to an ExportRunState, which the
 * sheet shows as a status line.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.memoir.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.sysatra.core.database.MemoirThumbProjection
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.MemoryCityCluster
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisRow
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterExportMode
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterExportRowFilter
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterFaceExclusion
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearGroup
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearGrouping
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Where a poster export stands: not started, running, saved (with the added count) or failed. */
internal sealed class ExportRunState {
    /**
     * No status line is shown in this state.
     */
    data object Idle : ExportRunState()
    /**
     * While Busy, the sheet shows the saving text and disables the export button.
     */
    data object Busy : ExportRunState()
    /**
     * When exportSelection produces Done, added is always positive, because a count of zero
     * becomes Failed.
     */
    data class Done(val added: Int) : ExportRunState()
    /**
     * This covers both an export that added nothing and one that threw an exception.
     */
    data object Failed : ExportRunState()
}

/**
 * Bottom sheet that exports the timeline as poster sheets: the years to include, the export mode,
 * the face exclusion, and each row's skip toggle.
 */
@Composable
internal fun TimelinePosterExportSheet(
    rows: List<MemoryTimelineAxisRow>,
    thumbs: Map<String, MemoirThumbProjection>,
    skippedRowIds: Set<String>,
    preferredByRowId: Map<String, List<String>>,
    excludedByRowId: Map<String, Set<String>>,
    rowPools: List<MemoryCityCluster>,
    onToggleSkip: (String) -> Unit,
    onDismiss: () -> Unit,
    viewModel: TimelinePosterExportViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The grouping is recomputed only when the rows list changes. A new grouping also resets the
    // year selection below, because that state is keyed on groups, so any years the user had
    // deselected are selected again.
    val groups = remember(rows) { TimelinePosterYearGrouping.group(rows) }
    // All years start selected.
    val selectedYears = remember(groups) { mutableStateOf(groups.map { it.year }.toSet()) }
    // The index-to-mode mapping uses ordinal and entries, so the segmented labels below must
    // follow the enum's declaration order. Label 0 is Album, the default.
    val mode = remember { mutableStateOf(TimelinePosterExportMode.Album) }
    // This state lives as long as the sheet is in composition and starts at Idle on each opening.
    val exportState = remember { mutableStateOf<ExportRunState>(ExportRunState.Idle) }
    // This is a one-element list with the current default locale's tag, rebuilt on every
    // recomposition and passed to the row filter and the face exclusion.
    val languages = listOf(Locale.getDefault().toLanguageTag())
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = SysaTraColors.background) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.memoir_timeline_export_action), color = SysaTraColors.textPrimary)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip toggles its year in the set. For example, with {2022, 2023} selected,
                // tapping 2023 leaves {2022}, and tapping it again restores both years.
                groups.forEach { group ->
                    MemoirCapsuleChip(
                        text = group.year.toString(),
                        selected = group.year in selectedYears.value,
                        onClick = {
                            val years = selectedYears.value
                            selectedYears.value = if (group.year in years) years - group.year else years + group.year
                        },
                    )
                }
            }
            // Only two labels are given, so only the first two export modes can be chosen here.
            MemoirSegmentedControl(
                labels = listOf(
                    stringResource(R.string.memoir_poster_mode_album),
                    stringResource(R.string.memoir_poster_mode_moments),
                ),
                selectedIndex = mode.value.ordinal,
                onSelect = { mode.value = TimelinePosterExportMode.entries[it] },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.memoir_poster_exclude_faces),
                    modifier = Modifier.weight(1f),
                    color = SysaTraColors.textPrimary,
                )
                // The switch has no local copy of the setting. It shows viewModel.excludeFaces and
                // sends changes to updateExcludeFaces, and the export reads the same value.
                Switch(checked = viewModel.excludeFaces, onCheckedChange = viewModel::updateExcludeFaces)
            }
            // Only rows in the selected years are listed. The skipped look comes from
            // skippedRowIds, so a tap changes the row only after the caller passes an updated set.
            groups.filter { it.year in selectedYears.value }.forEach { group ->
                group.rows.forEach { row ->
                    val skipped = row.id in skippedRowIds
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            row.displayTitle.ifEmpty { row.cityName.orEmpty() },
                            modifier = Modifier.weight(1f),
                            color = if (skipped) SysaTraColors.textTertiary else SysaTraColors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        TextButton(onClick = { onToggleSkip(row.id) }) {
                            Text(
                                stringResource(
                                    if (skipped) R.string.memoir_timeline_export_include else R.string.memoir_timeline_export_skip,
                                ),
                            )
                        }
                    }
                }
            }
            // This shows the status of the last run. It stays visible until another run changes
            // the state.
            when (val state = exportState.value) {
                ExportRunState.Busy -> Text(stringResource(R.string.memoir_poster_export_saving), color = SysaTraColors.textSecondary)
                is ExportRunState.Done -> Text(
                    stringResource(R.string.memoir_poster_export_saved, state.added),
                    color = SysaTraColors.textSecondary,
                )
                ExportRunState.Failed -> Text(stringResource(R.string.memoir_poster_export_failed), color = SysaTraColors.statusWarning)
                ExportRunState.Idle -> Unit
            }
            // The coroutine uses the sheet's composition scope, so closing the sheet cancels an
            // export that is still running.
            SysaTraPrimaryButton(
                onClick = {
                    scope.launch {
                        // Only the groups for the years selected at the moment of the tap are
                        // exported. The mode is passed as state and read when the export runs.
                        exportSelectedGroups(
                            selectedGroups = groups.filter { it.year in selectedYears.value },
                            exportState = exportState,
                            context = context,
                            thumbs = thumbs,
                            viewModel = viewModel,
                            preferredByRowId = preferredByRowId,
                            excludedByRowId = excludedByRowId,
                            skippedRowIds = skippedRowIds,
                            languages = languages,
                            clusters = rowPools,
                            mode = mode,
                        )
                    }
                },
                enabled = exportState.value != ExportRunState.Busy && selectedYears.value.isNotEmpty(),
            ) {
                Text(stringResource(R.string.memoir_timeline_export_action))
            }
        }
    }
}

/**
 * Exports the selected years: skipped rows are dropped, each row shows its first-screen order, and
 * face-bearing photos are left out when the view model's excludeFaces is on.
 */
internal suspend fun exportSelection(
    context: Context,
    thumbs: Map<String, MemoirThumbProjection>,
    viewModel: TimelinePosterExportViewModel,
    preferredByRowId: Map<String, List<String>>,
    excludedByRowId: Map<String, Set<String>>,
    skippedRowIds: Set<String>,
    languages: List<String>,
    clusters: List<MemoryCityCluster>,
    mode: MutableState<TimelinePosterExportMode>,
    selectedGroups: List<TimelinePosterYearGroup>,
): ExportRunState = try {
    // The rows of every selected group are flattened into one list and filtered together, using
    // the caller's preferred, excluded and skipped data and the language tags.
    val eligible = TimelinePosterExportRowFilter.eligibleRows(
        selectedGroups.flatMap { it.rows },
        preferredByRowId,
        excludedByRowId,
        skippedRowIds,
        languages,
    )
    // Faces are looked up only when the switch is on, over every photo ref of the eligible rows.
    // Otherwise an empty set is passed.
    val faceRefs = if (viewModel.excludeFaces) {
        viewModel.store.faceContainingRefs(eligible.flatMap { it.photoRefs })
    } else {
        emptySet()
    }
    // The face exclusion works on the already-filtered rows, so skipped rows are never sent to the
    // face lookup.
    val rows = TimelinePosterFaceExclusion.excludingFacePhotos(eligible, faceRefs, languages)
    // Only displayed photos whose thumbnails the caller did not supply are collected. distinct
    // means a photo shared by several rows is fetched once.
    val missing = rows.flatMap { it.displayPhotoRefs }.filter { it !in thumbs }.distinct()
    // The fetched thumbnails are merged with the caller's map, and only the missing refs are
    // requested from the store.
    val allThumbs = thumbs + viewModel.store.thumbs(missing)
    // The rows are grouped by year again after filtering, instead of reusing selectedGroups, so
    // the exporter sees only the rows that passed.
    val added = viewModel.exporter.export(TimelinePosterYearGrouping.group(rows), allThumbs, mode.value, clusters, context)
    // An export that added no sheets counts as a failure. For example, 3 saved sheets gives
    // Done(3), and 0 gives Failed.
    if (added > 0) ExportRunState.Done(added) else ExportRunState.Failed
} catch (e: CancellationException) {
    // Cancellation is rethrown so a cancelled coroutine stops as cancelled instead of being
    // reported as Failed.
    throw e
} catch (e: Exception) {
    // Any other exception from the filter, the store or the exporter becomes Failed.
    ExportRunState.Failed
}
