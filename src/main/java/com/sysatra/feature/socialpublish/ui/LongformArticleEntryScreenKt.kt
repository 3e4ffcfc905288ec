/*
 * Builds the long-form article entry form as a scrollable column of grouped sections: photos,
 * topic, style and length, then optional supplementary fields, an error notice, and either the
 * applied-result actions or a prompt to pick a variant. Every value is read from the state object,
 * and every edit leaves through a callback, so the composable holds no form data of its own. One
 * FocusManager is shared by the outer tap handler, the topic input and the supplementary fields. A
 * separate label renders the generate action's text, dimmed when disabled.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformSupplementaryFieldSpec

/**
 * Stateless apart from the remembered interaction and scroll state: every branch below is chosen
 * from state alone, so the caller must pass a new state to change what is shown.
 */
@Composable
internal fun LongformArticleEntryContent(state: LongformArticleEntryUiState, onTopicChange: (String) -> Unit, onArticleStyleChange: (LongformArticleStyle) -> Unit, onTargetLengthChange: (Int) -> Unit, onSupplementaryChange: (String, String) -> Unit, onOpenPOIPicker: (String) -> Unit, onShowVariantPicker: () -> Unit, onRegenerate: () -> Unit, onCopyMarkdown: () -> Unit, onOpenWeb: () -> Unit, onStartSegmentCopy: () -> Unit, onCopyComposeUrl: () -> Unit, focusManager: FocusManager, contentPadding: PaddingValues) {
    Box(
        // Tapping anywhere outside an input clears the focus without a ripple.
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { focusManager.clearFocus() },
        contentAlignment = Alignment.TopStart
    ) {
        // The scroll modifier comes before the inner padding, so the 16/8 dp padding scrolls with
        // the content; the bottom inset of 24 is added last, and 18 dp separates each section.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .dialogScrollBottomInset(bottomPadding = 24),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            LongformGroupedSection(title = stringResource(LongformArticleCopy.sectionPhotosRes())) {
                PhotoCountSection(
                    state = state
                )
            }
            LongformGroupedSection(title = stringResource(LongformArticleCopy.sectionTopicRes())) {
                TopicSection(
                    state = state,
                    onTopicChange = onTopicChange,
                    manager = focusManager
                )
            }
            LongformGroupedSection(title = stringResource(LongformArticleCopy.sectionArticleStyleRes())) {
                StyleSection(
                    state = state,
                    onStyleSelected = onArticleStyleChange
                )
            }
            LongformGroupedSection(title = stringResource(LongformArticleCopy.sectionLengthRes())) {
                LengthSection(
                    state = state,
                    onLengthSelected = onTargetLengthChange
                )
            }
            // The supplementary section appears only when the current article style has fields.
            // Changing the style through onArticleStyleChange can therefore add or remove this
            // whole section on the next state.
            if (LongformSupplementaryFieldSpec.hasFields(state.articleStyle)) {
                val fields = LongformSupplementaryFieldSpec.fields(state.articleStyle)
                LongformGroupedSection(
                    title = stringResource(LongformArticleCopy.sectionSupplementaryRes()),
                    footer = stringResource(LongformArticleCopy.supplementaryFooterRes())
                ) {
                    // Field actions are routed to onOpenPOIPicker with whatever String the field
                    // reports, and text edits go to onSupplementaryChange as a pair of Strings.
                    LongformSupplementaryFields(
                        fields = fields,
                        state = state,
                        onValueChange = onSupplementaryChange,
                        onFieldAction = onOpenPOIPicker,
                        focusManager = focusManager
                    )
                }
            }
            // With no notice, nothing is drawn here, and no space is reserved for it.
            state.errorNotice?.let { notice ->
                Text(
                    text = longformNoticeText(notice),
                    color = SysaTraColors.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Both the applied variant and the applied draft must be present. If only one is set,
            // the else branch runs and can show the variant prompt instead.
            if (state.appliedVariant != null && state.appliedDraft != null) {
                LongformGroupedSection(title = stringResource(LongformArticleCopy.sectionAppliedRes())) {
                    LongformActionSection(
                        state = state,
                        onChangeVariant = onShowVariantPicker,
                        onRegenerate = onRegenerate,
                        onCopyMarkdown = onCopyMarkdown,
                        onOpenExternal = onOpenWeb,
                        onCopySegment = onStartSegmentCopy,
                        onSecondaryAction = onCopyComposeUrl
                    )
                }
            } else {
                // If nothing is applied and there are no variants, the column ends after the
                // notice. The prompt's section is given an empty title.
                if (state.variants.isNotEmpty()) {
                    LongformGroupedSection(title = "") {
                        LongformPickVariantSection(onPickVariant = onShowVariantPicker)
                    }
                }
            }
        }
    }
}

/**
 * Only the text colour depends on enabled: 38% alpha of the primary colour when false. Any click
 * handling or disabling is left to the caller.
 */
@Composable
internal fun LongformArticleEntryActionLabel(enabled: Boolean) {
    Text(
        text = stringResource(LongformArticleCopy.generateRes()),
        color = if (enabled) SysaTraColors.primary else SysaTraColors.primary.copy(alpha = 0.38f)
    )
}
