package com.sysatra.feature.socialpublish.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant

// The preview dialog slot, the fork and cached variant sheets and the top bar of the resume screen.
@Composable
internal fun ResumePreviewSlot(
    response: ArticleDraftResponse,
    onApply: (LongformGenerateVariant) -> Unit,
    previewVisible: MutableState<Boolean>,
) {
    EnableFullScreenDialogWindowInsets()
    val articleTitle = stringResource(LongformArticleCopy.resumePreviewRes())
    // onDismiss is remembered without keys, so it keeps writing to the previewVisible state passed
    // on the first composition.
    LongformVariantPreviewDialog(
        articleTitle = articleTitle,
        title = response.title,
        blocks = response.blocks,
        imagePool = response.imagePool,
        preset = response.targetPreset,
        onApply = onApply,
        onDismiss = remember { { previewVisible.value = false } },
    )
}

@Composable
private fun ForkVariantSheet(
    viewModel: LongformDraftResumeViewModel,
    context: Context,
    resolveImageUri: (String) -> Uri?,
    uiState: State<LongformDraftResumeUiState>,
) {
    EnableFullScreenDialogWindowInsets()
    val state = draftState(uiState)
    // Composing this sheet requires a pending fork draft, and the !! throws if forkPendingDraft is
    // null. The image pool comes from that draft, while the variants and preset come from the fork
    // fields of the state.
    val draft = state.forkPendingDraft!!
    // The select callback is remembered per view model and context. A new context rebuilds it, so
    // the compose URL always opens with the current one.
    LongformVariantPickerSheet(
        variants = state.forkVariants,
        imagePool = draft.imagePool,
        preset = state.forkPreset,
        onSelectVariant = remember(viewModel, context) {
            { variant: LongformGenerateVariant ->
                viewModel.applyForkVariant(variant) { url -> LongformBrowserLauncher.openComposeUrl(context, url) }
            }
        },
        onDismiss = remember(viewModel) { viewModel::dismissForkPicker },
        resolveImageUri = resolveImageUri,
    )
}

@Composable
private fun CachedVariantSheet(
    response: ArticleDraftResponse,
    viewModel: LongformDraftResumeViewModel,
    onApplyToVideo: (LongformGenerateVariant) -> Unit,
    resolveImageUri: (String) -> Uri?,
    uiState: State<LongformDraftResumeUiState>,
) {
    EnableFullScreenDialogWindowInsets()
    val state = draftState(uiState)
    // Unlike the fork sheet, the image pool and preset come from the loaded response. The select
    // callback is rebuilt whenever viewModel or onApplyToVideo changes, so the latest apply
    // handler is used.
    LongformVariantPickerSheet(
        variants = state.cachedVariants,
        imagePool = response.imagePool,
        preset = response.targetPreset,
        onSelectVariant = remember(viewModel, onApplyToVideo) {
            { variant: LongformGenerateVariant -> viewModel.applyCachedVariant(variant, onApplyToVideo) }
        },
        onDismiss = remember(viewModel) { viewModel::dismissCachedPicker },
        resolveImageUri = resolveImageUri,
    )
}

// Both the close icon and the cancel action leave the screen through onBack.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ResumeTopBar(onBack: () -> Unit) {
    CenterAlignedTopAppBar(
        title = { Text(stringResource(R.string.longform_draft_resume_title)) },
        navigationIcon = { ResumeNavIcon(onBack) },
        actions = { ResumeTopBarAction(onBack) },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = SysaTraColors.background,
        ),
    )
}

@Composable
private fun ResumeNavIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
    }
}

@Composable
private fun RowScope.ResumeTopBarAction(onBack: () -> Unit) {
    TextButton(onClick = onBack) {
        Text(stringResource(R.string.action_cancel))
    }
}
