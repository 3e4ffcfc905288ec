package com.sysatra.feature.socialpublish.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.ArticleBlock
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.ArticleImageAsset
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleSpec
import com.sysatra.feature.socialpublish.service.LongformComposeUrl

@Composable
internal fun ForkPresetMenuItems(
    model: LongformDraftResumeViewModel,
    context: Context,
    state: State<LongformDraftResumeUiState>,
    menuExpanded: MutableState<Boolean>,
) {
    for (preset in LongformArticleSpec.FORK_TARGET_PRESETS) {
        DropdownMenuItem(
            onClick = remember(model, preset) {
                {
                    // The menu closes before the preset changes.
                    menuExpanded.value = false
                    model.setForkPreset(preset)
                }
            },
            text = {
                Text(
                    buildString {
                        // Mark the currently selected preset
                        if (preset == uiState(state).forkPreset) {
                            append("✓ ")
                        }
                        append(LongformArticleCopy.presetLabel(context.resources, preset))
                    },
                )
            },
        )
    }
}

@Composable
internal fun RowScope.RegenerateOnForkRow(
    model: LongformDraftResumeViewModel,
    state: State<LongformDraftResumeUiState>,
) {
    // weight(1f) lets the label take the remaining row width, which pushes the Switch to the end.
    Text(
        stringResource(LongformArticleCopy.forkRegenerateRes()),
        modifier = Modifier.weight(1f),
        color = SysaTraColors.textPrimary,
        style = MaterialTheme.typography.bodyLarge,
    )
    Switch(
        checked = uiState(state).regenerateOnFork,
        onCheckedChange = remember(model) {
            model::setRegenerateOnFork
        },
    )
}

internal fun startForkIfIdle(model: LongformDraftResumeViewModel, state: State<LongformDraftResumeUiState>, context: Context) {
    // This skips the call while a fork is running, so repeated taps don't start a second fork. The
    // flag is read once, at call time.
    if (uiState(state).isForking) return
    model.runFork { href ->
        LongformBrowserLauncher.openComposeUrl(context, href)
    }
}

@Composable
private fun DraftPaidBadge(count: Int) {
    DraftPaidBadgeChip(count = count, modifier = Modifier.padding(start = 6.dp), useCompactStyle = true)
}

private fun openComposeUrl(
    context: Context,
    draft: ArticleDraftListItem?,
    loadedDraft: ArticleDraftResponse?,
) {
    // A blank list-item URL counts as missing, so the URL from the loaded draft is used instead.
    val raw = draft?.composeURL?.ifEmpty { null }
        ?: loadedDraft?.composeURL
    // When normalize yields null, this returns without opening anything or giving feedback.
    val normalized = LongformComposeUrl.normalize(raw.orEmpty()) ?: return
    LongformBrowserLauncher.openComposeUrl(context, normalized)
}

@Composable
private fun LongformVariantPreviewDialog(
    title: String,
    body: String,
    blocks: List<ArticleBlock>?,
    images: List<ArticleImageAsset>,
    draftId: String,
    downloadImage: (String) -> Uri? = remember { Uri::parse },
    onDismiss: () -> Unit,
) {
    SocialFullScreenDialogScaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onDismiss) {
                        Text("关闭")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = SysaTraColors.background,
                ),
            )
        },
    ) {
        LongformArticlePreviewScreen(
            body,
            blocks = blocks,
            images = images,
            draftID = draftId,
            modifier = Modifier.fillMaxSize(),
            contentBottomPadding = 48,
            downloadImage = downloadImage,
        )
    }
}

/**
 * Reading state.value inside a composable subscribes that scope, so it recomposes when the UI
 * state changes.
 */
private fun uiState(state: State<LongformDraftResumeUiState>): LongformDraftResumeUiState =
    state.value
