package com.sysatra.feature.people

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.photoGridSelectAllLabel
import com.sysatra.feature.common.photoGridSelectionTitle
import com.sysatra.feature.people.R

private typealias OnAddToFavorites = (List<MediaItem>) -> Unit

private fun noOpList(items: List<MediaItem>) {}

private fun noOp() {}

private fun noOpText(text: String) {}

private fun selectedIds(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

private fun MutableState<Boolean>.setFlag(flag: Boolean) { value = flag }
private fun MutableState<String>.searchQuery(): String = value

private fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun isSelectMode(state: MutableState<Boolean>): Boolean = state.value

private fun MutableState<Boolean>.setMode(active: Boolean) { value = active }
private fun newSelectedIdsState(): MutableState<Set<Long>> = mutableStateOf(emptySet())

private fun MutableState<Set<Long>>.currentSelection(): Set<Long> = value

private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun MutableState<Boolean>.setExpanded(expanded: Boolean) { value = expanded }
private fun isConfirmShown(state: MutableState<Boolean>): Boolean = state.value

private fun MutableState<Boolean>.setConfirmShown(shown: Boolean) { value = shown }
/**
 * The mode flag and the selection always change together, so select mode never starts with stale
 * ids.
 */
private fun MutableState<Boolean>.enterSelectMode(
    selectedIds: MutableState<Set<Long>>,
    initialId: Long? = null,
) {
    setMode(true)
    // A null initialId starts with an empty selection. A given id starts with just that one item
    // selected.
    setSelectedIds(selectedIds, initialId?.let { setOf(it) } ?: emptySet())
}

/**
 * Clearing the ids on exit means the next select mode starts empty instead of keeping old picks.
 */
private fun MutableState<Boolean>.exitSelectMode(selectedIds: MutableState<Set<Long>>) {
    setMode(false)
    setSelectedIds(selectedIds, emptySet())
}

@Composable
private fun PersonDetailSnackbar(snackbarHost: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHost)
}

@Composable
private fun PersonDetailTopBar(
    selectedCount: Int,
    totalCount: Int,
    displayName: String,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    state: State<PersonDetailUiState>,
    onBack: () -> Unit,
    menuExpanded: MutableState<Boolean>,
    viewModel: PersonDetailViewModel,
    onAddToFavorites: OnAddToFavorites,
    showDeleteGroupConfirm: MutableState<Boolean>,
) {
    // In select mode the title shows the selection count instead of the name.
    TopAppBar(
        title = {
            Text(
                text = if (isSelectMode(selectMode)) {
                    photoGridSelectionTitle(selectedCount, totalCount, displayName)
                } else {
                    // An empty display name falls back to the generic title string.
                    displayName.ifEmpty { stringResource(R.string.people_detail_title) }
                },
                fontWeight = FontWeight.SemiBold,
            )
        },
        navigationIcon = {
            if (isSelectMode(selectMode)) {
                // Toggles between selecting every photo and clearing the selection.
                val onSelectAll: () -> Unit = remember(selectedIds, selectedCount, totalCount, state) {
                    {
                        // All-selected needs totalCount > 0, so with no photos a tap never takes
                        // the clearing branch. With 3 of 5 selected a tap selects all 5, and with
                        // 5 of 5 it clears the set.
                        val allSelected = selectedCount == totalCount && totalCount > 0
                        // The ids come from the current photos list, so the selection matches what
                        // is loaded now. toSet drops any repeated mediaId.
                        val next = if (allSelected) emptySet() else detailState(state).photos.map { it.mediaId }.toSet()
                        setSelectedIds(selectedIds, next)
                    }
                }
                TextButton(onClick = onSelectAll) {
                    Text(
                        text = photoGridSelectAllLabel(selectedCount, totalCount),
                        color = SysaTraColors.primary,
                    )
                }
            } else {
                IconButton(onClick = onBack) {
                }
            }
        },
        actions = {
            if (isSelectMode(selectMode)) {
                // The lambda is keyed on both states, so it always clears the pair it was built
                // with.
                val onExitSelectMode: () -> Unit = remember(selectMode, selectedIds) {
                    { selectMode.exitSelectMode(selectedIds) }
                }
                TextButton(
                    onClick = onExitSelectMode,
                ) {
                }
            } else if (detailState(state).group != null) {
                Box(contentAlignment = Alignment.TopStart) {
                    val onMoreClick: () -> Unit = remember { { menuExpanded.setExpanded(true) } }
                    PeopleEllipsisCircleButton(onClick = onMoreClick, cd = stringResource(com.sysatra.feature.people.R.string.people_cd_more))
                    PeopleOverflowDropdownMenu(
                        expanded = isMenuExpanded(menuExpanded),
                        onDismiss = remember { { menuExpanded.setExpanded(false) } },
                    ) {
                        overflowMenuContent(
                            viewModel = viewModel,
                            totalCount = totalCount,
                            selectMode = selectMode,
                            selectedIds = selectedIds,
                            onAddToFavorites = onAddToFavorites,
                            displayName = displayName,
                            state = state,
                            menuExpanded = menuExpanded,
                            showDeleteGroupConfirm = showDeleteGroupConfirm,
                        )
                    }
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = SysaTraColors.background,
        ),
    )
}
