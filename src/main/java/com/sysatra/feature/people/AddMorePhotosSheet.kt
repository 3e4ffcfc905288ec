/*
 * Shows a modal bottom sheet driven by AddMoreSheetState, with a spinner and message for Loading,
 * a message alone for Empty, and a selectable photo grid for Ready. In the Ready branch the
 * candidates are split by highConfidence into two sections of one fixed 4-column lazy grid, and
 * both sections toggle ids in a single remembered set. The confirm button hands that set to
 * onConfirm, while Cancel, a swipe-down and a scrim tap all go to onDismiss. AddMoreCell draws
 * each tile: a face crop from FaceCropAvatar, then a dim or border overlay, then a round selection
 * badge.
 */
package com.sysatra.feature.people

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

/**
 * Bottom sheet that lets the user multi-select candidate photos of a person in a 4-column grid
 * (high-confidence candidates first, the rest under a "maybe" section) and confirm the selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddMorePhotosSheet(
    displayName: String,
    state: AddMoreSheetState,
    onConfirm: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height instead of a half-height stop,
    // so the grid and the confirm button below it get the full room from the start.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The safe cast yields null for Loading and Empty, so candidates is null there; it serves only
    // as the remember key below.
    val ready = state as? AddMoreSheetState.Ready
    val candidates = ready?.candidates
    // Keyed on candidates, so the selection restarts as an empty set whenever the key changes to a
    // value that is not equal to the old one. Moving to Loading (key null) or receiving a
    // different candidate list drops the old ids, so ids from an earlier list never reach
    // onConfirm.
    val selectedIds = remember(candidates) { mutableStateOf<Set<String>>(emptySet()) }

    // onDismissRequest fires on a swipe-down or a scrim tap and shares the callback with the
    // Cancel button, so every way of leaving without confirming ends in onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Zero window insets keep the app bar from adding status-bar padding inside the sheet,
            // which already sits below the system bars.
            CenterAlignedTopAppBar(
                title = { Text(text = stringResource(id = R.string.people_add_more)) },
                navigationIcon = {
                    TextButton(onClick = onDismiss) {
                        // Uses the platform's own cancel string rather than an app resource.
                        Text(text = stringResource(id = android.R.string.cancel))
                    }
                },
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors =
                    TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = SysaTraColors.background,
                        titleContentColor = SysaTraColors.textPrimary,
                    ),
            )
            // Only Loading, Empty and Ready are handled; only the Ready branch renders a grid and
            // a confirm button.
            when (state) {
                AddMoreSheetState.Loading ->
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 64.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = SysaTraColors.primary)
                        Spacer(modifier = Modifier.height(16.dp))
                        // The loading message is formatted with displayName as its argument.
                        Text(
                            text =
                                stringResource(
                                    id = R.string.people_add_more_loading,
                                    displayName,
                                ),
                            modifier = Modifier.padding(horizontal = 32.dp),
                            color = SysaTraColors.textSecondary,
                        )
                    }

                // Empty shows just a message, so nothing can be selected or confirmed in this
                // state.
                AddMoreSheetState.Empty ->
                    Text(
                        text = stringResource(id = R.string.people_add_more_empty, displayName),
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 48.dp),
                        color = SysaTraColors.textSecondary,
                    )

                is AddMoreSheetState.Ready -> {
                    // These two filters partition the list in its original order, so each
                    // candidate lands in exactly one section. For example, a(high), b(low),
                    // c(high) gives high = [a, c] and maybe = [b].
                    val high = state.candidates.filter { it.highConfidence }
                    val maybe = state.candidates.filter { !it.highConfidence }
                    // The headline counts state.candidates.size, meaning both sections together;
                    // the example above would show 3.
                    Text(
                        modifier =
                            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        text =
                            stringResource(
                                id = R.string.people_add_more_headline,
                                state.candidates.size,
                                displayName,
                            ),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        modifier =
                            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        text = stringResource(id = R.string.people_add_more_subtitle, displayName),
                        color = SysaTraColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // heightIn caps the grid at 420dp, so a long list scrolls inside the grid
                    // while the confirm button below stays on screen. A short list shrinks to its
                    // content instead.
                    val gridMaxHeight = 420.dp
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier.fillMaxWidth().heightIn(max = gridMaxHeight),
                        contentPadding =
                            PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Lazy grid keys must be unique, so candidate ids must not repeat across
                        // both sections or equal "maybe-header". Each click recomputes from
                        // selectedIds.value at that moment rather than from the captured
                        // isSelected. For example, clicking c with {a} selected gives {a, c}, and
                        // clicking a with {a} selected gives {}.
                        items(high, key = { it.id }) { candidate ->
                            val isSelected = selectedIds.value.contains(candidate.id)
                            AddMoreCell(
                                candidate = candidate,
                                selected = isSelected,
                                onClick = {
                                    selectedIds.value =
                                        if (selectedIds.value.contains(candidate.id)) selectedIds.value - candidate.id
                                        else selectedIds.value + candidate.id
                                },
                            )
                        }
                        // The divider and header are emitted only when there is at least one
                        // low-confidence candidate; with none, the grid holds only the high
                        // section.
                        if (maybe.isNotEmpty()) {
                            // The span of 4 matches GridCells.Fixed(4), so the header fills a
                            // whole row and the maybe tiles start on a fresh row. Change both
                            // numbers together.
                            item(key = "maybe-header", span = { GridItemSpan(4) }) {
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    HorizontalDivider(
                                        modifier = Modifier.padding(vertical = 8.dp),
                                        color = SysaTraColors.border,
                                    )
                                    Text(
                                        text =
                                            stringResource(
                                                id = R.string.people_add_more_maybe_section,
                                                displayName,
                                            ),
                                        color = SysaTraColors.textSecondary,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // Same toggle as the high section, writing to the same set, so one
                            // selection spans both sections.
                            items(maybe, key = { it.id }) { candidate ->
                                val isSelected = selectedIds.value.contains(candidate.id)
                                AddMoreCell(
                                    candidate = candidate,
                                    selected = isSelected,
                                    onClick = {
                                        selectedIds.value =
                                            if (selectedIds.value.contains(candidate.id)) selectedIds.value - candidate.id
                                            else selectedIds.value + candidate.id
                                    },
                                )
                            }
                        }
                    }
                    // The button is disabled while the set is empty, so this button never calls
                    // onConfirm with no ids. It passes the set as it stands at click time.
                    SysaTraPrimaryButton(
                        onClick = { onConfirm(selectedIds.value) },
                        enabled = selectedIds.value.isNotEmpty(),
                        modifier =
                            Modifier.fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .padding(
                                    top = 12.dp,
                                    bottom = 24.dp,
                                ),
                    ) {
                        // The label is formatted with the selection size, and it updates on each
                        // toggle because it reads selectedIds.value during composition.
                        Text(
                            text =
                                stringResource(
                                    id = R.string.people_add_more_confirm,
                                    selectedIds.value.size,
                                ),
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * aspectRatio(1f) makes each tile square at the grid's column width, and clipping comes before
 * clickable so the press ripple stays inside the rounded corners.
 */
@Composable
private fun AddMoreCell(
    candidate: AddMoreCandidate,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Face-cropped tile; unselected candidates are dimmed, selected ones get a primary border
    // and a check badge.
    BoxWithConstraints(
        modifier =
            Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick),
    ) {
        // Face crop sized to the cell width.
        FaceCropAvatar(
            imageUri = candidate.uri,
            boundingBox = candidate.boundingBox,
            size = maxWidth,
            shape = RoundedCornerShape(8.dp),
        )
        // matchParentSize sizes the overlay to the box without taking part in measuring it, so the
        // 35% black layer covers exactly the photo drawn beneath it.
        if (!selected) {
            Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.35f)))
        } else {
            // The selected state draws only a 3dp border over the photo, leaving the image
            // undimmed.
            Box(
                modifier =
                    Modifier.matchParentSize()
                        .border(
                            width = 3.dp,
                            color = SysaTraColors.primary,
                            shape = RoundedCornerShape(8.dp),
                        ),
            )
        }
        // The badge sits 6dp inside the top-end corner as a 22dp circle. It is filled with the
        // primary color when selected, and is translucent black with a white ring when not.
        Box(
            modifier =
                Modifier.align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(
                        if (selected) SysaTraColors.primary
                        else Color.Black.copy(alpha = 0.45f),
                    )
                    .then(
                        if (selected) {
                            // The empty Modifier adds nothing, so a selected badge has no ring.
                            Modifier
                        } else {
                            Modifier.border(
                                width = 1.5.dp,
                                color = Color.White.copy(alpha = 0.9f),
                                shape = CircleShape,
                            )
                        }
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // The check appears only when selected; with a null contentDescription it is
            // decorative.
            if (selected) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(12.dp),
                )
            }
        }
    }
}
