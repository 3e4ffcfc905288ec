package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PublishHistoryTabHeader(
    model: PublishHistoryTabViewModel,
    enabled: Boolean,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    openRowId: State<String?>,
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    openRowIdState: MutableState<String?>,
    uiState: State<PublishHistoryTabUiState>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CenterAlignedTopAppBar(
            title = publishHistoryTitle,
            actions = {
                // The delete action for an open row is only offered outside of selection mode
                if (currentOpenRowId(openRowId) != null && !isSelecting(selecting)) {
                    // Deletes the currently open row through the view model; the row itself is not
                    // passed here.
                    TextButton(
                        onClick = model::onDeleteOpenRow,
                        content = deleteLabel
                    )
                }
                PublishTabToolbarActions(
                    selecting = isSelecting(selecting),
                    enabled = enabled,
                    onPrimaryAction = onPrimaryAction,
                    onSecondaryAction = onSecondaryAction,
                    onExitSelection = {
                        toggleSelectionMode(selecting, selectedIds, openRowIdState)
                    }
                )
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = SysaTraColors.background
            )
        )

        // The segment comes from the UI state; the bar reports changes to the view model rather
        // than holding its own selection.
        val segment = currentUiState(uiState).segment
        PublishSegmentBar(
            segment = segment,
            onSegmentSelected = model::onSegmentSelected
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PublishHistoryTabContent(
    onEmptyAction: () -> Unit,
    model: PublishHistoryTabViewModel,
    uiState: State<PublishHistoryTabUiState>,
    scope: CoroutineScope,
    resources: Resources,
    onItemClick: (PublishHistoryRowSnapshot) -> Unit,
    onItemEdit: (PublishHistoryRowSnapshot) -> Unit,
    onItemDelete: (PublishHistoryRowSnapshot) -> Unit,
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    openRowIdState: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    bulkDeleteVisible: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // Initial loading takes precedence over both the empty state and the list, whatever the
    // sections hold.
    if (currentUiState(uiState).isInitialLoading) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = SysaTraColors.primary)
        }
    } else if (currentUiState(uiState).sections.isEmpty() &&
        !currentUiState(uiState).showsLongformLoadingFooter
    ) {
        // Reached only when there are no sections and no long-form loading footer; while that
        // footer is pending, the list branch is used instead.
        PublishHistoryEmptyState(
            segment = currentUiState(uiState).segment,
            onEmptyAction = onEmptyAction,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        )
    } else {
        val refreshing = currentUiState(uiState).isRefreshing
        // Pull-to-refresh exists only in the list branch, so the loading and empty states cannot
        // be refreshed by pulling.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = model::refresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            historyListContent(
                uiState = uiState,
                model = model,
                scope = scope,
                resources = resources,
                onItemClick = onItemClick,
                onItemEdit = onItemEdit,
                onItemDelete = onItemDelete,
                selecting = selecting,
                selectedIds = selectedIds,
                openRowIdState = openRowIdState,
                snackbarHostState = snackbarHostState,
                bulkDeleteVisible = bulkDeleteVisible
            )
        }
    }
}

// Clears the selection when every row is already selected, otherwise selects all rows
private fun toggleSelectAll(list: List<PublishHistoryRowSnapshot>, state: MutableState<Set<String>>) {
    setSelectedIds(
        state,
        if (currentSelectedIds(state).size >= list.size) {
            emptySet()
        } else {
            list.map { it.id }.toSet()
        }
    )
}

private fun requestBulkDelete(state: MutableState<Boolean>) {
    setBulkDeleteVisible(state, true)
}

private fun toggleSelectionMode(
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    openRowIdState: MutableState<String?>
) {
    // Entering or leaving selection mode always starts from an empty selection and closes any open
    // row, so neither carries over between modes.
    setSelecting(selecting, !isSelecting(selecting))
    setSelectedIds(selectedIds, emptySet())
    setOpenRowId(openRowIdState, null)
}
