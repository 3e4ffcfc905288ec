package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleSpec
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle

@Composable
private fun ColumnScope.PhotoCountSection(state: LongformArticleEntryUiState) {
    LongformGroupedRow(showDivider = false) {
        PhotoCountRow(state = state)
    }
}

@Composable
private fun ColumnScope.TopicSection(
    state: LongformArticleEntryUiState,
    onTopicChange: (String) -> Unit,
    manager: androidx.compose.ui.focus.FocusManager,
) {
    LongformGroupedRow(showDivider = false) {
        TopicRow(
            state = state,
            onTopicChange = onTopicChange,
            manager = manager,
        )
    }
}

@Composable
private fun ColumnScope.StyleSection(
    state: LongformArticleEntryUiState,
    onStyleSelected: (LongformArticleStyle) -> Unit,
) {
    val styleLabel = stringResource(LongformArticleCopy.sectionArticleStyleRes())
    val styleValue = stringResource(LongformArticleCopy.styleRes(state.articleStyle))
    // Style can only be chosen while the article is not grouped.
    val styleEnabled = !state.hasArticleGrouping
    LongformFormMenuRow(
        label = styleLabel,
        value = styleValue,
        hint = "",
        enabled = styleEnabled,
        selected = true,
        expanded = false,
        options = LongformArticleStyle.entries.map { style ->
            style.rawValue to stringResource(LongformArticleCopy.styleRes(style))
        },
        // Menu options are keyed by raw value; unknown values are ignored.
        onSelected = { raw -> LongformArticleStyle.fromRaw(raw)?.let(onStyleSelected) },
    )
    LongformGroupedHintRow(
        text = stringResource(LongformArticleCopy.articleStyleFooterRes()),
    )
}

@Composable
private fun ColumnScope.LengthSection(
    state: LongformArticleEntryUiState,
    onLengthSelected: (Int) -> Unit,
) {
    val lengthLabel = stringResource(LongformArticleCopy.sectionLengthRes())
    // targetLength formats through Resources rather than stringResource, so the context is read
    // once and shared by the value and every option label.
    val context = androidx.compose.ui.platform.LocalContext.current
    val lengthValue = LongformArticleCopy.targetLength(
        context.resources,
        state.targetTextLength,
    )
    val lengthEnabled = state.billingEstimate != null && !state.hasArticleGrouping
    LongformFormMenuRow(
        label = lengthLabel,
        value = lengthValue,
        hint = "",
        enabled = true,
        selected = lengthEnabled,
        expanded = false,
        options = LongformArticleSpec.TARGET_LENGTH_PRESETS.map { preset ->
            preset.toString() to LongformArticleCopy.targetLength(context.resources, preset)
        },
        onSelected = { raw -> raw.toIntOrNull()?.let(onLengthSelected) },
    )
    // The credit summary needs both an ungrouped article and a billing estimate; with either
    // missing, no hint row is drawn.
    if (!state.hasArticleGrouping) {
        state.billingEstimate?.let { estimate ->
            LongformGroupedHintRow(
                text = LongformArticleCopy.jobBillingSummary(
                    context.resources,
                    estimate.totalCredits,
                ),
            )
        }
    }
}

@Composable
private fun RowScope.PhotoCountRow(
    state: LongformArticleEntryUiState,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The count comes from the record list size, so an empty list still shows a count of zero.
    Text(
        text = LongformArticleCopy.photoCount(context.resources, state.records.size),
        style = MaterialTheme.typography.bodyMedium,
        color = SysaTraColors.textSecondary,
    )
}

@Composable
private fun RowScope.TopicRow(
    state: LongformArticleEntryUiState,
    onTopicChange: (String) -> Unit,
    manager: androidx.compose.ui.focus.FocusManager,
) {
    LongformInlineTextField(
        value = state.topic,
        onValueChange = onTopicChange,
        placeholder = stringResource(LongformArticleCopy.topicPlaceholderRes()),
        enabled = false,
        onClearFocus = { manager.clearFocus() },
        modifier = Modifier.fillMaxWidth(),
    )
}
