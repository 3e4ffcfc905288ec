/*
 * Shows a screen for reviewing face clusters and lets the user select some of them and merge them
 * into a named group. It collects the view model's UI state, then puts review groups, single faces
 * and low-quality clusters into one three-column grid. A long press on a cell always calls
 * toggleSelection. While selection is active, a tap also toggles the cell, and the back icon
 * clears the selection instead of leaving the screen. When clusters are selected, a bottom bar can
 * open a merge picker sheet. That sheet is driven by the state's merge picker ids and sends the
 * chosen named group back to the view model.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraIcons
import com.sysatra.core.design.theme.SysaTraPrimaryButton

/**
 * By default the view model comes from Hilt. Only leaving the screen and opening naming go to the
 * caller's callbacks; every other action goes to the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FaceReviewScreen(
    onNavigateBack: () -> Unit,
    onOpenNaming: (String) -> Unit,
    modifier: Modifier = Modifier,
    model: FaceReviewViewModel = hiltViewModel(),
) {
    // The state is collected only while the lifecycle is at least STARTED, and each new emission
    // recomposes the screen.
    val state by model.uiState.collectAsStateWithLifecycle()
    val clusters = state.clusters

    // This is copied into a local val so that the null check below lets the onSelect lambda pass
    // it as non-null.
    val mergeTarget = state.mergePickerClusterIds
    // A non-null picker id alone shows nothing; at least one named group must also exist to merge
    // into.
    if (mergeTarget != null && clusters.namedGroups.isNotEmpty()) {
        MergePickerSheet(
            namedGroups = clusters.namedGroups,
            onDismiss = { model.dismissMergePicker() },
            onSelect = { target -> model.mergeSelectedInto(mergeTarget, target) },
        )
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (state.selectionActive) {
                            // The selection count is the format argument, so three selected
                            // clusters pass 3.
                            stringResource(R.string.people_review_selected_count, state.selectedClusterIds.size)
                        } else {
                            stringResource(R.string.people_review_faces)
                        },
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (state.selectionActive) model.clearSelection() else onNavigateBack()
                        },
                    ) {
                        Icon(SysaTraIcons.back, contentDescription = stringResource(R.string.action_close))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SysaTraColors.background,
                ),
            )
        },
        bottomBar = {
            if (state.selectionActive && state.selectedClusterIds.isNotEmpty()) {
                // This block runs only when selection is active and at least one cluster is
                // selected, so the bar disappears once the selection is empty.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SysaTraColors.background)
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Selecting 50 or more clusters adds a warning above the buttons; 49 shows
                    // none.
                    if (state.selectedClusterIds.size >= 50) {
                        Text(
                            stringResource(R.string.people_review_large_warning),
                            color = SysaTraColors.warning,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // This is disabled when there are no named groups, the same condition that
                    // would stop the sheet at the top from showing.
                    SysaTraPrimaryButton(
                        onClick = { model.openMergePicker() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = clusters.namedGroups.isNotEmpty(),
                    ) {
                        Text(stringResource(R.string.people_review_merge_selected))
                    }
                    OutlinedButton(
                        onClick = { model.clearSelection() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.people_review_clear))
                    }
                }
            }
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Text(
                stringResource(R.string.people_review_hint),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(vertical = 8.dp),
            )

            // The order of concatenation sets the grid order: review groups first, then single
            // faces, then low-quality clusters. The empty message shows only when all three lists
            // are empty.
            val reviewItems = clusters.reviewGroups + clusters.singleFaces + clusters.lowQuality
            if (reviewItems.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.people_review_empty),
                        color = SysaTraColors.textSecondary,
                    )
                }
            } else {
                // A cell counts as selected when its clusterId is in selectedClusterIds, so the
                // highlight always follows the state's id set.
                PeopleThreeColumnGridInternal(
                    items = reviewItems,
                ) { cluster ->
                    FaceReviewCell(
                        cluster = cluster,
                        selected = cluster.clusterId in state.selectedClusterIds,
                        selectionActive = state.selectionActive,
                        onClick = {
                            if (state.selectionActive) {
                                // In selection mode a tap adds or removes the cluster instead of
                                // opening it.
                                model.toggleSelection(cluster.clusterId)
                            } else {
                                // Outside selection mode a tap hands the cluster id to the caller
                                // to open naming.
                                onOpenNaming(cluster.clusterId)
                            }
                        },
                        onLongPress = { model.toggleSelection(cluster.clusterId) },
                    )
                }
            }
        }
    }
}

/**
 * One combinedClickable wraps both the avatar and its label, so the whole cell is one target for
 * taps and long presses.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FaceReviewCell(
    cluster: PersonClusterItem,
    selected: Boolean,
    selectionActive: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    Column(
        modifier = Modifier.combinedClickable(
            onClick = onClick,
            onLongClick = onLongPress,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            modifier = Modifier
                .padding(4.dp)
                .size(76.dp)
                .then(
                    if (selected) {
                        // The ring is drawn inside the 76dp circle, so selecting a cell does not
                        // change its size or shift the grid.
                        Modifier.border(2.dp, SysaTraColors.primary, CircleShape)
                    } else {
                        // The plain Modifier adds nothing, so unselected cells keep only the
                        // padding and size.
                        Modifier
                    },
                ),
            shape = CircleShape,
            color = SysaTraColors.primarySubtle,
        ) {
            FaceCropAvatar(
                imageUri = cluster.representativeUri,
                boundingBox = cluster.representativeFaceBox,
                size = 76.dp,
            )
        }
        // The label reads "selected" only when the cell is selected and selection is active. In
        // every other case it shows the photo count. The count is passed twice: once to choose the
        // plural form and once as the format argument, so a count of 1 picks the singular form and
        // prints 1. The colour depends only on selected.
        Text(
            if (selected && selectionActive) {
                stringResource(R.string.people_selected)
            } else {
                pluralStringResource(
                    R.plurals.people_photo_count_short,
                    cluster.photoCount,
                    cluster.photoCount,
                )
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (selected) SysaTraColors.primary else SysaTraColors.textTertiary,
            textAlign = TextAlign.Center,
        )
    }
}
