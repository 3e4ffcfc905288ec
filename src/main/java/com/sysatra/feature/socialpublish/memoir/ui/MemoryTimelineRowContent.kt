/*
 * Renders one row of a lazy timeline list. It reads the row at the given index and takes
 * thumbnails, skip state and that row's preferred and excluded thumb keys from the current UI
 * state. It hands these to TimelineAxisRow along with callbacks that forward to the view model.
 * Each callback is remembered against the values it captures, so it is rebuilt only when those
 * change. Picking from the library loads picker days in the coroutine scope and, on success, puts
 * a picker session in librarySession; that session's close and pick-day handlers set it back to
 * null.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimeline
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisRow
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearGroup

import java.time.YearMonth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MemoryTimelineRowContent(
    private val items: List<MemoryTimelineAxisRow>,
    private val group: TimelinePosterYearGroup,
    private val viewModel: MemoryTimelineViewModel,
    private val timeline: MemoryTimeline,
    private val coroutineScope: CoroutineScope,
    private val libraryViewer: (Photo?, SocialImageRatio?, List<Photo>) -> Unit,
    private val uiState: State<MemoryTimelineUiState>,
    private val librarySession: MutableState<MemoirLibraryPickerSession?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val row = items[index]
        val thumbs = uiState.value.thumbs
        val isSkipped = row.id in uiState.value.skippedRowIds
        // A row with no entry in these maps gets an empty value through orEmpty, so it starts with
        // no preferred or excluded thumbs.
        val preferred = uiState.value.preferredByRowId[row.id].orEmpty()
        val excluded = uiState.value.excludedByRowId[row.id].orEmpty()
        // Compares the list index with the group's last row index; for example, with three rows in
        // group, only index 2 is marked last.
        val isLast = index == group.rows.lastIndex
        val onSkip = remember(viewModel, row) { { viewModel.onSkipRow(row) } }
        val onChangePreferred = remember(viewModel, row) {
            { thumbKey: String -> viewModel.onChangePreferred(row, thumbKey) }
        }
        val onExclude = remember(viewModel, row) {
            { thumbKey: String -> viewModel.onExclude(row, thumbKey) }
        }
        val onOpenRow = remember(timeline, row, viewModel) {
            { viewModel.onOpenRow(row = row, timeline = timeline) }
        }
        // Keyed only on viewModel because the target row, thumb key and tap position arrive as
        // arguments rather than being captured.
        val onOpenTimelineMenu = remember(viewModel) {
            { targetRow: MemoryTimelineAxisRow, thumbKey: String, x: Float, y: Float ->
                viewModel.openTimelineMenu(targetRow, thumbKey, x, y)
            }
        }
        val onClearRowOverrides = remember(viewModel) { { viewModel.clearRowOverrides() } }
        val onPickFromLibrary = remember(row, coroutineScope, viewModel, libraryViewer) {
            { initialMonth: YearMonth ->
                coroutineScope.launch {
                    // An error result leaves librarySession unchanged, so no picker opens.
                    when (val result = viewModel.loadLibraryPickerDays()) {
                        is LocalResult.Error -> Unit
                        is LocalResult.Ok -> {
                            // Picking a day first stores that day's representative photos as this
                            // row's preferred photos, then clears the session just as onClose
                            // does.
                            librarySession.value = MemoirLibraryPickerSession(
                                days = result.value,
                                initialMonth = initialMonth,
                                onViewPhoto = { photo, ratio, rowPool ->
                                    libraryViewer(photo, ratio, rowPool)
                                },
                                onClose = { librarySession.value = null },
                                onPickDay = { day ->
                                    viewModel.setPreferredPhotos(row, day.representativePhotos)
                                    librarySession.value = null
                                },
                            )
                        }
                    }
                }
                // Yields Unit so the lambda is (YearMonth) -> Unit rather than returning the
                // launched Job.
                Unit
            }
        }
        // The bound reference is remembered so TimelineAxisRow gets the same function instance
        // across recompositions while viewModel stays the same.
        val loadDayPhotos = remember(viewModel) { viewModel::loadDayPhotos }
        TimelineAxisRow(
            row = row,
            thumbs = thumbs,
            isSkipped = isSkipped,
            preferredThumbKeys = preferred,
            excludedThumbKeys = excluded,
            isLast = isLast,
            onSkip = onSkip,
            onChangePreferred = onChangePreferred,
            onExclude = onExclude,
            onOpenRow = onOpenRow,
            onOpenTimelineMenu = onOpenTimelineMenu,
            onClearRowOverrides = onClearRowOverrides,
            onPickFromLibrary = onPickFromLibrary,
            loadDayPhotos = loadDayPhotos,
        )
    }
}
