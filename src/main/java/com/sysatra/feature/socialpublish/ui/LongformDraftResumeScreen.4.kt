package com.sysatra.feature.socialpublish.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformArticleChunkSplitter
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

// Content of the resume card's grouped section: loading, error, preview and empty
// states, with the copy, segmented-copy and variant rows and the regenerate button.
@Composable
private fun ColumnScope.LongformDraftResumePreviewSection(
  response: ArticleDraftResponse?,
  context: Context,
  model: LongformDraftResumeViewModel,
  uiStateHolder: State<LongformDraftResumeUiState>,
  showPreview: MutableState<Boolean>,
  showSegmentedCopy: MutableState<Boolean>,
) {
  val uiState by uiStateHolder
  // Branch order sets precedence: loading wins over an error, and an error wins over any preview,
  // so a stale response is hidden while reloading or after a failure.
  if (uiState.isLoadingDraft) {
    LongformGroupedRow(showDivider = false) {
      CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    }
  } else if (uiState.loadError != null) {
    // checkNotNull is needed because uiState is a delegated property, which Kotlin cannot
    // smart-cast even after the null check above.
    LongformGroupedHintRow(longformNoticeText(checkNotNull(uiState.loadError)), false)
  } else if (response != null && response.blocks.isNotEmpty()) {
    LongformGroupedNavRow(
      title = stringResource(LongformArticleCopy.resumeOpenPreviewRes()),
      subtitle = LongformArticleCopy.variantBlockCount(LocalContext.current.resources, response.blocks.size),
      value = LongformArticleCopy.presetLabel(context.resources, response.targetPreset),
      showDivider = true,
      onClick = remember { { showPreview.value = true } },
    )
    LongformGroupedRow(showDivider = true) {
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Text(
          stringResource(LongformArticleCopy.resumeRegenerateHintRes()),
          color = SysaTraColors.TextSecondary,
          style = MaterialTheme.typography.bodySmall,
        )
        Button(
          onClick = model::onRegenerate,
          modifier = Modifier.fillMaxWidth(),
          enabled = !uiState.isRegenerating && !uiState.isLoadingDraft && uiState.hasResumeContext,
          colors = ButtonDefaults.buttonColors(containerColor = SysaTraColors.Primary),
        ) {
          if (uiState.isRegenerating) {
            CircularProgressIndicator(
              modifier = Modifier.padding(end = 8.dp),
              color = Color.White,
              strokeWidth = 2.dp,
            )
          }
          // Shows the credit price when known, otherwise the plain label.
          val label =
            uiState.regenerateCredits?.let { credits ->
              LongformArticleCopy.resumeRegeneratePriced(LocalContext.current.resources, credits)
            } ?: stringResource(LongformArticleCopy.resumeRegenerateRes())
          Text(label, fontWeight = FontWeight.SemiBold)
        }
      }
    }
    LongformGroupedActionRow(
      label =
        if (uiState.copiedMarkdown) {
          stringResource(LongformArticleCopy.copiedMarkdownRes())
        } else {
          stringResource(LongformArticleCopy.copyMarkdownRes())
        },
      onClick = { model.onCopyMarkdown(context) },
      showDivider =
        LongformArticleChunkSplitter.needsSegmentedCopy(response.blocks) || uiState.cachedVariants.isNotEmpty(),
    )
    // Segmented copy is offered only when the splitter says the blocks need it.
    if (LongformArticleChunkSplitter.needsSegmentedCopy(response.blocks)) {
      // The divider here likewise depends on whether the variant row follows.
      LongformGroupedRow(showDivider = uiState.cachedVariants.isNotEmpty()) {
        SegmentedCopyRow(response, showSegmentedCopy)
      }
    }
    if (uiState.cachedVariants.isNotEmpty()) {
      LongformGroupedNavRow(
        title = stringResource(LongformArticleCopy.changeVariantRes()),
        value = LongformArticleCopy.variantBatchCount(LocalContext.current.resources, uiState.cachedVariants.size),
        isLast = true,
        showDivider = false,
        highlighted = false,
        onClick = { model.onChangeVariant(uiState.cachedVariants) },
      )
    }
  } else {
    // Reached both when response is null and when it has zero blocks.
    LongformGroupedHintRow(stringResource(LongformArticleCopy.resumePreviewEmptyRes()), false)
  }
}
