/*
 * Renders a photo triage screen for one cluster, with a browse mode and a multi-select mode. The
 * select-mode flag and the set of selected media ids live in saveable state keyed by clusterId.
 * Each path out of select mode clears both together: back press, Cancel, and every bottom-bar
 * action. The top bar, bottom bar and grid each branch on isSelectMode, and a tap on a photo
 * either opens it through onPhotoClick or toggles its id. The bulk actions pass callers only the
 * selected count, or nothing, and never the id set.
 */
package com.sysatra.feature.people

import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.components.SysaTraInfoBanner
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.common.PhotoGridCellData
import com.sysatra.feature.common.PhotoGridDragSelectionConfig
import com.sysatra.feature.common.PhotoGridSection
import com.sysatra.feature.common.photoGridSelectAllLabel
import com.sysatra.feature.common.photoGridSelectionTitle
import com.sysatra.feature.common.SectionedPhotoGrid

/**
 * The body is picked in a fixed order: a spinner while isLoading, then an empty message, then the
 * grid. namedGroups is only tested for emptiness here, to show or enable the merge actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnnamedTriageScreen(
    clusterId: String,
    namedGroups: List<NamedGroup>,
    triagePhotos: List<PersonPhotoItem>,
    isLoading: Boolean,
    onNavigateBack: () -> Unit,
    onNamePerson: () -> Unit,
    onMergeIntoExisting: () -> Unit,
    onStashSelected: (Int) -> Unit = {},
    onNewPersonFromSelected: (Int) -> Unit = {},
    onMergeSelected: () -> Unit = {},
    onPhotoClick: (Long) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Both selection states are keyed on clusterId, so a new clusterId starts outside select mode
    // with an empty selection instead of carrying ids over from another cluster.
    var isSelectMode by rememberSaveable(clusterId) { mutableStateOf(false) }
    var selectedIds by rememberSaveable(clusterId) { mutableStateOf<Set<Long>>(emptySet()) }
    // Plain remember, so an open overflow menu is not restored after the state is recreated,
    // unlike the selection.
    var menuExpanded by remember { mutableStateOf(false) }
    // Counts come from the set itself; nothing here filters selectedIds against the current
    // triagePhotos.
    val selectedCount = selectedIds.size
    val totalCount = triagePhotos.size

    // System back takes two steps while selecting: the first press leaves select mode and drops
    // the selection, and a later press reaches onNavigateBack.
    BackHandler {
        if (isSelectMode) {
            isSelectMode = false
            selectedIds = emptySet()
        } else {
            onNavigateBack()
        }
    }

    // Shared by Cancel and all three bottom-bar actions. Clearing the ids together with the flag
    // keeps the invariant that selectedIds is empty whenever select mode is off.
    fun exitSelectMode() {
        isSelectMode = false
        selectedIds = emptySet()
    }

    // Builds a new set on each toggle so the state change is observed. For example, with {3, 7},
    // tapping 7 gives {3} and tapping 9 gives {3, 9}.
    fun togglePhotoSelection(id: Long) {
        selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = if (isSelectMode) {
                            // In select mode the title is built from both counts plus the normal
                            // title string, which serves as its base.
                            photoGridSelectionTitle(selectedCount, totalCount, stringResource(R.string.people_triage_title))
                        } else {
                            stringResource(R.string.people_triage_title)
                        },
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    if (isSelectMode) {
                        // Acts as a select-all toggle. With 5 photos and 5 selected it clears the
                        // selection, and with 3 of 5 selected it selects all 5 mediaIds. The
                        // totalCount > 0 guard sends an empty list to the else branch, which
                        // yields an empty set.
                        TextButton(
                            onClick = {
                                selectedIds = if (selectedCount == totalCount && totalCount > 0) {
                                    emptySet()
                                } else {
                                    triagePhotos.map { it.mediaId }.toSet()
                                }
                            },
                        ) {
                            Text(
                                text = photoGridSelectAllLabel(selectedCount, totalCount),
                                color = SysaTraColors.primary,
                            )
                        }
                    } else {
                        // This arrow calls onNavigateBack directly, which is correct because it is
                        // only shown outside select mode.
                        IconButton(onClick = onNavigateBack) { backIcon() }
                    }
                },
                actions = {
                    if (isSelectMode) {
                        // Cancel leaves select mode without calling any callback.
                        TextButton(onClick = ::exitSelectMode) { exitSelectLabel() }
                    } else {
                        // Shown only when isSelectMode is false, so a tap here enters select mode.
                        // The selection is already empty at that point, because every exit path
                        // clears it.
                        TextButton(
                            onClick = {
                                if (isSelectMode) {
                                    exitSelectMode()
                                } else {
                                    isSelectMode = true
                                }
                            },
                        ) { selectLabel() }
                        // The Box gives the DropdownMenu the overflow icon as its anchor.
                        Box(contentAlignment = Alignment.TopStart) {
                            IconButton(onClick = { menuExpanded = true }) { moreIcon() }
                            DropdownMenu(
                                expanded = menuExpanded,
                                onDismissRequest = { menuExpanded = false },
                            ) {
                                // The menu's only item closes the menu first, then navigates back.
                                DropdownMenuItem(
                                    text = { menuItemText() },
                                    onClick = {
                                        menuExpanded = false
                                        onNavigateBack()
                                    },
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        bottomBar = {
            if (isSelectMode) {
                // In select mode the bottom bar appears only once at least one photo is selected.
                // With zero selected, no action buttons are shown.
                if (selectedCount > 0) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(SysaTraColors.surface)
                            .navigationBarsPadding(),
                    ) {
                        HorizontalDivider(color = SysaTraColors.border)
                        // The lambda captures selectedCount from the latest composition, so the
                        // callback gets the number shown on the label. Select mode is exited
                        // afterwards.
                        SysaTraPrimaryButton(
                            onClick = {
                                onStashSelected(selectedCount)
                                exitSelectMode()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                        ) {
                            Text(stringResource(R.string.people_stash_selected, selectedCount))
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .padding(bottom = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            SysaTraSecondaryOutlinedButton(
                                onClick = {
                                    onNewPersonFromSelected(selectedCount)
                                    exitSelectMode()
                                },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(stringResource(R.string.people_new_person_selected, selectedCount))
                            }
                            // Merging is disabled when there are no named groups to merge into.
                            // Its callback gets neither the count nor the ids.
                            SysaTraSecondaryOutlinedButton(
                                onClick = {
                                    onMergeSelected()
                                    exitSelectMode()
                                },
                                modifier = Modifier.weight(1f),
                                enabled = namedGroups.isNotEmpty(),
                            ) {
                                Text(stringResource(R.string.people_merge_into_selected, selectedCount))
                            }
                        }
                    }
                }
            } else {
                // The browse-mode bar also shows while loading and when the list is empty, so
                // naming the person is always reachable outside select mode.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SysaTraColors.background)
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The hint is formatted with totalCount, the full size of triagePhotos.
                    Text(
                        text = stringResource(R.string.people_triage_hint, totalCount),
                        modifier = Modifier.fillMaxWidth(),
                        color = SysaTraColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    SysaTraPrimaryButton(
                        onClick = onNamePerson,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        emptyStatePrimaryLabel()
                    }
                    // The merge-into-existing button is hidden entirely, not disabled, when
                    // namedGroups is empty.
                    if (namedGroups.isNotEmpty()) {
                        SysaTraSecondaryOutlinedButton(
                            onClick = onMergeIntoExisting,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            mergeIntoExistingLabel()
                        }
                    }
                }
            }
        },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        when {
            // Loading is tested first, so an empty list during loading shows the spinner, not the
            // no-photos message.
            isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = SysaTraColors.primary)
                }
            }

            // The top bar still offers Select here, but with no photos there is nothing to pick,
            // and select-all resolves to an empty set.
            triagePhotos.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.people_no_photos),
                        color = SysaTraColors.textSecondary,
                    )
                }
            }

            else -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(horizontal = 16.dp),
                ) {
                    // The banner is hidden in select mode, which gives the grid more room while
                    // picking.
                    if (!isSelectMode) {
                        SysaTraInfoBanner(
                            text = stringResource(R.string.people_triage_banner),
                            modifier = Modifier.padding(bottom = 12.dp),
                        )
                    }
                    // Cells are rebuilt from triagePhotos on each recomposition. Each cell's id is
                    // the photo's mediaId, the same value kept in selectedIds and passed to
                    // onPhotoClick.
                    val photoCells = triagePhotos.map { PhotoGridCellData(id = it.mediaId, uri = it.uri) }
                    // The whole cluster goes in one section with an empty title, so the grid shows
                    // no section grouping.
                    SectionedPhotoGrid(
                        sections = listOf(PhotoGridSection(title = "", items = photoCells)),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 16.dp),
                        isSelecting = isSelectMode,
                        selectedIds = selectedIds,
                        onPhotoClick = { cell ->
                            if (isSelectMode) {
                                // Tapping in select mode toggles the photo's membership; no
                                // navigation happens.
                                togglePhotoSelection(cell.id)
                            } else {
                                onPhotoClick(cell.id)
                            }
                        },
                        dragSelection =
                            if (isSelectMode) {
                                // Drag-to-select is only active in selection mode. Each range
                                // change adds or removes one id, and the current selection is
                                // passed in as selectedIds.
                                PhotoGridDragSelectionConfig(
                                    selectedIds = selectedIds,
                                    onDragSelect = { id, nowSelected ->
                                        selectedIds = if (nowSelected) selectedIds + id else selectedIds - id
                                    },
                                )
                            } else {
                                // Passing null turns off drag selection outside select mode, so a
                                // drag cannot change the selection while browsing.
                                null
                            },
                    )
                }
            }
        }
    }
}

/**
 * This composable and the ones below only pair string resources with an icon or a Text for the
 * top-bar and bottom-bar slots above, and hold no state.
 */
@Composable
private fun backIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.people_cd_back))
}

@Composable
private fun exitSelectLabel() {
    // The primary color matches the Select and select-all labels, so the top-bar text actions look
    // the same.
    Text(stringResource(R.string.people_cancel_selection), color = SysaTraColors.primary)
}

@Composable
private fun selectLabel() {
    Text(stringResource(R.string.people_select), color = SysaTraColors.primary)
}

@Composable
private fun moreIcon() {
    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.people_cd_more))
}

@Composable
private fun menuItemText() {
    // This label is used by the overflow menu item, which closes the menu and calls
    // onNavigateBack.
    Text(stringResource(R.string.people_done))
}

@Composable
private fun emptyStatePrimaryLabel() {
    // This label is used by the browse-mode primary button, which calls onNamePerson.
    Text(stringResource(R.string.people_name_this_person))
}

@Composable
private fun mergeIntoExistingLabel() {
    // This label is used only when namedGroups is non-empty, since its button is hidden otherwise.
    Text(stringResource(R.string.people_merge_into_existing))
}
