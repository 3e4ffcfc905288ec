package com.sysatra.feature.socialpublish.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

@Composable
private fun ColumnScope.MarkPublishedSection(
    uiState: State<LongformDraftResumeUiState>,
    model: LongformDraftResumeViewModel,
) {
    LongformGroupedHintRow(stringResource(LongformArticleCopy.markPublishedHintRes()))
    LongformGroupedActionRow(
        label = if (uiState.value.isMarkingPublished) {
            stringResource(LongformArticleCopy.markPublishedProgressRes())
        } else {
            stringResource(LongformArticleCopy.markPublishedActionRes())
        },
        muted = false,
        onClick = {
            if (!uiState.value.isMarkingPublished) {
                // uiState.value is read when the tap happens, not when the row was composed. While
                // a mark-published call is in flight the tap does nothing, so repeated taps start
                // only one call.
                model.markPublished()
            }
        },
    )
}

@Composable
private fun ColumnScope.ForkSection(
    uiState: State<LongformDraftResumeUiState>,
    model: LongformDraftResumeViewModel,
    context: Context,
    menuExpanded: MutableState<Boolean>,
) {
    LongformGroupedHintRow(stringResource(LongformArticleCopy.forkHintRes()))
    LongformGroupedRow(dividerAbove = true) {
        Text(
            text = stringResource(LongformArticleCopy.presetLabelRes()),
            modifier = Modifier.weight(1f),
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The Box anchors the DropdownMenu to the preset selector, so the menu opens at that spot.
        Box {
            Row(
                modifier = Modifier.clickable { setPresetMenuExpanded(menuExpanded, true) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = LongformArticleCopy.presetLabel(context.resources, uiState.value.forkPreset),
                    color = SysaTraColors.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The icon is decorative and has no content description. The preset text beside it
                // carries the meaning.
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.padding(start = 4.dp),
                    tint = SysaTraColors.primary,
                )
            }
            // menuExpanded is the only open/closed state. The selector's click opens the menu, and
            // a dismiss request (outside tap or back) closes it.
            DropdownMenu(
                expanded = isPresetMenuExpanded(menuExpanded),
                onDismissRequest = { setPresetMenuExpanded(menuExpanded, false) },
            ) {
                PresetMenuContent(model, context, uiState, menuExpanded, this)
            }
        }
    }
    LongformGroupedRow(dividerAbove = true) {
        ForkPresetRowContent(model, uiState, this)
    }
    LongformGroupedActionRow(
        label = if (uiState.value.isForking) {
            stringResource(LongformArticleCopy.forkProgressRes())
        } else {
            stringResource(LongformArticleCopy.forkActionRes())
        },
        muted = false,
        onClick = { forkDraft(model, uiState, context) },
    )
}
