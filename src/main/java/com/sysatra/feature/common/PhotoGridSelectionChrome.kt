/*
 * Builds the selection-mode chrome for a photo grid: the title and select-all label strings, a top
 * app bar that swaps its slots while selecting, a standalone top action row, and a bottom bar of
 * action buttons. Each string helper has a Resources overload that works outside composition, plus
 * a composable overload that reads resources from LocalContext and delegates to it. Selection
 * state stays with the caller, which passes counts, flags and callbacks in. The bottom bar draws
 * each PhotoGridSelectionBottomAction through a private button that picks a filled or outlined
 * style.
 */
package com.sysatra.feature.common

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton

/**
 * Picks the title from the counts. For example, 5 of 5 visible gives the "all" plural with 5, 3 of
 * 5 gives the selection plural with 3, and 0 selected gives defaultTitle. A selectedCount above
 * visibleCount also takes the selection plural.
 */
fun photoGridSelectionTitle(
    res: Resources,
    selectedCount: Int,
    visibleCount: Int,
    defaultTitle: String,
): String =
    when {
        // The visibleCount > 0 guard keeps 0 of 0 from reading as everything selected, so an empty
        // grid falls through to defaultTitle.
        selectedCount == visibleCount && visibleCount > 0 ->
            res.getQuantityString(
                R.plurals.photo_grid_selection_title_all,
                visibleCount,
                visibleCount,
            )
        selectedCount > 0 ->
            res.getQuantityString(
                R.plurals.photo_grid_selection_title,
                selectedCount,
                selectedCount,
            )
        else -> defaultTitle
    }

/**
 * Resolves resources from the current composition's context, so it only works inside a composable.
 */
@Composable
fun photoGridSelectionTitle(
    selectedCount: Int,
    visibleCount: Int,
    defaultTitle: String,
): String = photoGridSelectionTitle(
    LocalContext.current.resources,
    selectedCount,
    visibleCount,
    defaultTitle,
)

/**
 * Label for the select-all toggle. The visibleCount == 0 check must come first, or 0 == 0 would
 * show "deselect all" on an empty grid. Partial selection counts the visible items, not the
 * selected ones: 2 of 7 selected gives the plural with quantity 7.
 */
fun photoGridSelectAllLabel(
    res: Resources,
    selectedCount: Int,
    visibleCount: Int,
): String =
    when {
        visibleCount == 0 -> res.getString(R.string.photo_grid_select_all)
        // Only reached when visibleCount > 0, so this case means every visible item is selected.
        selectedCount == visibleCount -> res.getString(R.string.photo_grid_deselect_all)
        else ->
            res.getQuantityString(
                R.plurals.photo_grid_select_all_count,
                visibleCount,
                visibleCount,
            )
    }

@Composable
fun photoGridSelectAllLabel(
    selectedCount: Int,
    visibleCount: Int,
): String = photoGridSelectAllLabel(LocalContext.current.resources, selectedCount, visibleCount)

/**
 * While isSelecting, the navigation slot becomes the select-all toggle and the actions slot
 * becomes a cancel button. Otherwise the caller's normalNavigation and actions render unchanged.
 * The title is shown exactly as passed in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoGridTopBar(
    title: String,
    isSelecting: Boolean,
    selectedCount: Int,
    visibleCount: Int,
    onToggleSelectAll: () -> Unit,
    onExitSelection: () -> Unit,
    modifier: Modifier = Modifier,
    normalNavigation: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopAppBar(
        modifier = modifier,
        title = { Text(title, color = SysaTraColors.textPrimary) },
        navigationIcon = {
            if (isSelecting) {
                TextButton(onClick = onToggleSelectAll) {
                    Text(
                        photoGridSelectAllLabel(selectedCount, visibleCount),
                        color = SysaTraColors.primary,
                    )
                }
            } else {
                normalNavigation()
            }
        },
        actions = {
            if (isSelecting) {
                TextButton(onClick = onExitSelection) {
                    Text(androidx.compose.ui.res.stringResource(R.string.cancel))
                }
            } else {
                actions()
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
    )
}

/**
 * Lays out the same toggle and cancel pair as a plain full-width row for screens that do not use a
 * TopAppBar. SpaceBetween pins the toggle to the start and cancel to the end.
 */
@Composable
fun PhotoGridSelectionTopActions(
    selectedCount: Int,
    visibleCount: Int,
    onToggleSelectAll: () -> Unit,
    onExitSelection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = onToggleSelectAll) {
            Text(
                photoGridSelectAllLabel(selectedCount, visibleCount),
                color = SysaTraColors.primary,
            )
        }
        TextButton(onClick = onExitSelection) {
            Text(androidx.compose.ui.res.stringResource(R.string.cancel))
        }
    }
}

/**
 * The emptyHint default is looked up from resources during composition. Passing null turns the
 * hint off, so with zero selected the action buttons show instead.
 */
@Composable
fun PhotoGridSelectionBottomBar(
    selectedCount: Int,
    actions: List<PhotoGridSelectionBottomAction>,
    modifier: Modifier = Modifier,
    layout: PhotoGridSelectionBottomLayout = PhotoGridSelectionBottomLayout.Horizontal,
    emptyHint: String? = androidx.compose.ui.res.stringResource(R.string.photo_grid_selection_empty_hint),
    backgroundColor: Color = SysaTraColors.surface,
    applyNavigationBarsPadding: Boolean = true,
    showDivider: Boolean = true,
) {
    val rowModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 10.dp)

    Column(
        modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .then(if (applyNavigationBarsPadding) Modifier.navigationBarsPadding() else Modifier),
    ) {
        if (showDivider) {
            HorizontalDivider(color = SysaTraColors.border)
        }
        // With nothing selected and a hint present, the hint replaces the buttons. return@Column
        // ends the Column's content lambda early, so no buttons are composed.
        if (selectedCount == 0 && emptyHint != null) {
            Text(
                text = emptyHint,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            return@Column
        }
        // An empty action list leaves only the divider, if showDivider is set.
        if (actions.isEmpty()) return@Column

        when (layout) {
            PhotoGridSelectionBottomLayout.Horizontal -> {
                Row(
                    rowModifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // weight(1f) on each button splits the row width equally. Three actions each
                    // get a third, less the 8dp gaps.
                    actions.forEach { action ->
                        SelectionActionButton(action, Modifier.weight(1f))
                    }
                }
            }
            PhotoGridSelectionBottomLayout.Stacked -> {
                Column(
                    rowModifier,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Stacked layout gives every action the full width, placed 8dp apart
                    // vertically.
                    actions.forEach { action ->
                        SelectionActionButton(action, Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

/**
 * isPrimary picks the filled button over the outlined one. Both branches share onClick, enabled, a
 * 44dp minimum height and bodyMedium label text, so the two styles line up in either layout.
 */
@Composable
private fun SelectionActionButton(
    action: PhotoGridSelectionBottomAction,
    modifier: Modifier = Modifier,
) {
    if (action.isPrimary) {
        SysaTraPrimaryButton(
            onClick = action.onClick,
            modifier = modifier,
            enabled = action.enabled,
            minHeightDp = 44,
        ) {
            Text(action.label, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        SysaTraSecondaryOutlinedButton(
            onClick = action.onClick,
            modifier = modifier,
            enabled = action.enabled,
            minHeightDp = 44,
        ) {
            Text(action.label, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
