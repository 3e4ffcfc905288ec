package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.KeyFactFieldSpec
import com.sysatra.feature.socialpublish.domain.LongformArticleChunkSplitter
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformJobBillingSpec

// Supplementary key-fact field rows, followed by a note when fields were auto-filled.
@Composable
private fun ColumnScope.LongformSupplementaryFields(
    fields: List<KeyFactFieldSpec>,
    state: LongformArticleEntryUiState,
    onValueChange: (String, String) -> Unit,
    onFieldAction: (String) -> Unit,
    focusManager: androidx.compose.ui.focus.FocusManager,
) {
    // A field with no matching entry in supplementaryValues shows as an empty string instead of
    // failing.
    fields.forEachIndexed { index, spec ->
        val value = state.supplementaryValues.firstOrNull { it.id == spec.id }?.value.orEmpty()
        // The last field also gets a divider when the auto-fill note follows it, so the note stays
        // visually separated; otherwise the final row ends the group without one.
        val showDividerAfter = index != fields.lastIndex || state.autoFillCount > 0
        SupplementaryFieldRow(
            spec = spec,
            value = value,
            showDivider = showDividerAfter,
            onValueChange = { onValueChange(spec.id, it) },
            onFieldAction = onFieldAction,
            onClearFocus = { focusManager.clearFocus() },
        )
    }

    // The note is the last row of the section, so it draws no divider.
    if (state.autoFillCount > 0) {
        LongformGroupedRow(showDivider = false) {
            val context = LocalContext.current
            val filled = LongformArticleCopy.autoFillFilled(context.resources, state.autoFillCount)
            Text(
                text = filled,
                color = SysaTraColors.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun ColumnScope.LongformActionSection(
    state: LongformArticleEntryUiState,
    onChangeVariant: () -> Unit,
    onRegenerate: () -> Unit,
    onCopyMarkdown: () -> Unit,
    onOpenExternal: () -> Unit,
    onCopySegment: () -> Unit,
    onSecondaryAction: () -> Unit,
) {
    // The header row shows the label and title of the applied variant.
    LongformGroupedRow(showDivider = true) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = state.appliedVariant.label,
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                text = state.appliedVariant.title,
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The change-variant row is hidden when the variant list is empty, since there is nothing to
    // switch to.
    if (state.variants.isNotEmpty()) {
        LongformGroupedActionRow(
            title = stringResource(LongformArticleCopy.changeVariantRes()),
            onClick = onChangeVariant,
        )
    }

    val context = LocalContext.current
    // Show the credit cost of regenerating on the regenerate row.
    val regeneratePriced = LongformArticleCopy.regeneratePriced(
        context.resources,
        LongformJobBillingSpec.regenerateTextCredits(state.targetTextLength),
    )
    // The price shown comes from state.targetTextLength, so it changes whenever the target length
    // changes.
    LongformGroupedActionRow(regeneratePriced, onClick = onRegenerate)

    // The title switches to the copied wording once copiedMarkdown is set, as feedback after
    // copying.
    val copyTitle = if (state.copiedMarkdown) {
        stringResource(LongformArticleCopy.copiedMarkdownRes())
    } else {
        stringResource(LongformArticleCopy.copyMarkdownRes())
    }
    LongformGroupedActionRow(copyTitle, onClick = onCopyMarkdown)

    // Segmented copy is offered only when the applied variant needs splitting.
    if (LongformArticleChunkSplitter.needsSegmentedCopy(state.appliedVariant.blocks)) {
        LongformGroupedRow(showDivider = true) {
            LongformSegmentedCopySection(onCopySegment = onCopySegment)
        }
    }

    LongformGroupedActionRow(
        title = stringResource(LongformArticleCopy.openWebWorkspaceRes()),
        onClick = onOpenExternal,
    )
    // Both external rows share onOpenExternal, so the caller cannot tell which one was tapped.
    LongformGroupedActionRow(
        title = stringResource(LongformArticleCopy.openInSafariRes()),
        onClick = onOpenExternal,
    )
    LongformGroupedRow(showDivider = false) {
        // Stays disabled while resultCount is zero, so the secondary action needs at least one
        // result.
        LongformSecondaryButton(
            title = stringResource(LongformArticleCopy.secondaryActionRes()),
            enabled = state.resultCount > 0,
            onClick = onSecondaryAction,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
        )
    }
}
