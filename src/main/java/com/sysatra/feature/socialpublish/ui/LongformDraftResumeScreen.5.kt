package com.sysatra.feature.socialpublish.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.service.LongformComposeUrl

fun copyMarkdownToClipboard(viewModel: LongformDraftResumeViewModel, context: Context) {
    // A null from copyMarkdown skips both the clipboard write and markCopied.
    viewModel.copyMarkdown()?.let { md ->
        LongformClipboard.copyMarkdown(context, md)
        // Marked copied only after the markdown is on the clipboard.
        viewModel.markCopied()
    }
}

@Composable
private fun RowScope.SegmentCopyRowContent(
    detail: ArticleDraftResponse,
    showSegmentCopyDialog: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val buttonLabelStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp)
        val addinCopy = LongformArticleCopy
        val context = LocalContext.current
        val res = context.resources
        // The hint is built from how many images are in the draft's image pool.
        val hintText = addinCopy.segmentCopyRecommendHint(res, detail.imagePool.count())
        Text(
            text = stringResource(LongformArticleCopy.segmentCopyStartRes()),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showSegmentCopyDialog.value = true },
            color = SysaTraColors.primary,
            style = buttonLabelStyle,
        )
    Text(
        text = hintText,
        color = SysaTraColors.textTertiary,
        style = MaterialTheme.typography.bodySmall,
    )
    }

}

// The variant picker stays closed while a variant is still being applied.
private fun showVariantPickerUnlessApplying(
    viewModel: LongformDraftResumeViewModel,
    uiState: State<LongformDraftResumeUiState>,
) {
    if (!uiState.value.isApplyingVariant) {
        viewModel.showVariantPicker()
    }
}

@Composable
private fun ColumnScope.SectionActions(
    context: Context,
    item: ArticleDraftListItem,
    detail: ArticleDraftResponse,
    showSegmentCopyDialog: MutableState<Boolean>,
) {
    LongformGroupedActionRow(
        text = stringResource(LongformArticleCopy.openWebWorkspaceRes()),
        onClick = remember(context, item, detail) {
            { openComposeUrlFromOpenRow(context, item, detail) }
        },
    )
    LongformGroupedActionRow(
        text = stringResource(LongformArticleCopy.openInSafariRes()),
        onClick = remember(context, item, detail) {
            { openComposeUrlFromSafariRow(context, item, detail) }
        },
    )
    LongformGroupedRow(divider = false) {
        ComposeUrlRow(detail, item, context, showSegmentCopyDialog)
    }
}

private fun openComposeUrlFromOpenRow(
    context: Context,
    item: ArticleDraftListItem,
    detail: ArticleDraftResponse,
) {
    // Same call as the Safari row. The two rows differ only in their label.
    openComposeUrl(context, item, detail)
}

private fun openComposeUrlFromSafariRow(
    context: Context,
    item: ArticleDraftListItem,
    detail: ArticleDraftResponse,
) {
    openComposeUrl(context, item, detail)
}

@Composable
private fun RowScope.ComposeUrlRow(
    detail: ArticleDraftResponse,
    item: ArticleDraftListItem,
    context: Context,
    showSegmentCopyDialog: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Reading the flag here makes the row recompose and swap labels whenever it changes.
        val labelRes = if (showSegmentCopyDialog.value) {
            LongformArticleCopy.copiedComposeUrlRes()
        } else {
            LongformArticleCopy.copyComposeUrlRes()
        }
        val labelStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp)
        Text(
            text = stringResource(labelRes),
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(detail, item, context) {
                        { copyComposeUrl(detail, item, context, showSegmentCopyDialog) }
                    },
                ),
            color = SysaTraColors.primary,
            style = labelStyle,
        )
        Text(
            text = stringResource(LongformArticleCopy.copyComposeUrlHintRes()),
            color = SysaTraColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Prefers the loaded draft's compose URL and falls back to the list item's.
private fun copyComposeUrl(
    detail: ArticleDraftResponse?,
    item: ArticleDraftListItem?,
    context: Context,
    showSegmentCopyDialog: MutableState<Boolean>,
) {
    val resolved = LongformComposeUrl.normalize(detail?.composeURL ?: item?.composeURL ?: "")
    // When neither draft nor list item has a compose URL, an empty string goes to normalize, and a
    // null or empty result returns here without touching the clipboard or the flag.
    if (resolved.isNullOrEmpty()) {
        return
    }
    LongformClipboard.copyText(context, resolved, "longform-compose-url")
    // Set only after a successful copy. This same flag switches ComposeUrlRow's label to the
    // copied text, and tapping the segment-copy start text also sets it.
    showSegmentCopyDialog.value = true
}
