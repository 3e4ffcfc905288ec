package com.sysatra.feature.socialpublish.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

// Scrollable content of the resume screen with its grouped sections.
@Composable
internal fun LongformDraftResumeScreenContent(
    isAuthed: Boolean,
    draftItem: ArticleDraftListItem?,
    totalCount: Int,
    state: State<LongformDraftResumeUiState>,
    response: ArticleDraftResponse?,
    context: Context,
    model: LongformDraftResumeViewModel,
    showPreviewWebView: MutableState<Boolean>,
    showHtmlWebView: MutableState<Boolean>,
    showMergedPreview: MutableState<Boolean>,
    showForkPopup: MutableState<Boolean>,
    contentPadding: PaddingValues,
) {
    // contentPadding sits outside the scroll, so the parent's insets stay fixed, while the inner
    // 16/12dp padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        LongformGroupedSection(title = stringResource(LongformArticleCopy.resumeSectionRes())) {
            // With no draft item, this section shows only its title.
            if (draftItem != null) {
                LongformGroupedRow(
                    showDivider = totalCount > 0 || draftItem.expiresAtISO.isNotEmpty(),
                ) {
                    Text(
                        text = draftItem.title.ifEmpty { "无标题" },
                        style = MaterialTheme.typography.bodyLarge,
                        color = SysaTraColors.textPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    // Paid status comes from the UI state, not from draftItem.
                    if (state.value.isPaid) {
                        DraftPaidBadge(state.value.paidCredits)
                    }
                }
                if (totalCount > 0 || draftItem.expiresAtISO.isNotEmpty()) {
                    LongformGroupedHintRow(
                        text = LongformArticleCopy.draftListSubtitle(LocalContext.current.resources, totalCount, draftItem.expiresAtISO),
                        false,
                    )
                }
            }
        }

        LongformGroupedSection(title = stringResource(LongformArticleCopy.resumePreviewRes())) {
            LongformPreviewSectionContent(response, context, model, state, showPreviewWebView, showHtmlWebView)
        }

        LongformGroupedSection(title = stringResource(LongformArticleCopy.resumeWebRes())) {
            LongformWebSectionContent(context, draftItem, response, showMergedPreview)
        }

        // The mark-published section is left out entirely for signed-out users.
        if (isAuthed) {
            LongformGroupedSection(title = stringResource(LongformArticleCopy.markPublishedSectionRes())) {
                LongformMarkPublishedSectionContent(state, model)
            }
        }

        LongformGroupedSection(title = stringResource(LongformArticleCopy.forkSectionRes())) {
            LongformForkSectionContent(state, model, context, showForkPopup)
        }

        LongformGroupedSection(title = stringResource(LongformArticleCopy.resumeSupplementRes())) {
            Column {
            }
        }

        // Shows a notice only while the state holds a message; null shows nothing.
        state.value.message?.let { msg ->
            Text(
                text = longformNoticeText(msg),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }

        // Ends the scroll with the navigation bar inset plus 96dp of empty space, so the last
        // section can scroll up past the bottom edge.
        Spacer(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 96.dp))
    }
}
