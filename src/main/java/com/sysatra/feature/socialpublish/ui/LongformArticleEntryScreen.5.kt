package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle

/**
 * Holds no article state of its own; every edit and action goes through the callbacks.
 */
@Composable
fun LongformArticleEntryScreen(
    state: LongformArticleEntryUiState,
    onDismiss: () -> Unit,
    onTopicChange: (String) -> Unit,
    onArticleStyleChange: (LongformArticleStyle) -> Unit,
    onTargetLengthChange: (Int) -> Unit,
    onSupplementaryChange: (String, String) -> Unit,
    onOpenPOIPicker: (String) -> Unit,
    onGenerate: () -> Unit,
    onRegenerate: () -> Unit,
    onShowVariantPicker: () -> Unit,
    onCopyMarkdown: () -> Unit,
    onOpenWeb: () -> Unit,
    onCopyComposeUrl: () -> Unit,
    onStartSegmentCopy: () -> Unit
) {
    // Remembered so queued snackbars survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    val focusManager = LocalFocusManager.current
    val resources = LocalContext.current.resources
    // Shows each new toast notice once as a snackbar.
    LaunchedEffect(state.toastNotice) {
        // A null notice shows nothing. A new notice cancels the effect, and with it any snackbar
        // still showing; an equal notice does not show again.
        state.toastNotice?.let { notice ->
            snackbarHostState.showSnackbar(notice.resolve(resources))
        }
    }
    // Generate is enabled only when no run is in progress and at least one record exists.
    val hasEnoughMaterial = !state.isRunning && state.records.isNotEmpty()

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { ScreenTitle(stringResource(R.string.social_publish_longform_article_title)) },
                navigationIcon = {
                    TextButton(onClick = onDismiss, enabled = !state.isRunning) {
                        // Cancel is disabled while a run is in progress.
                        Text(stringResource(R.string.common_cancel))
                    }
                },
                actions = {
                    if (state.appliedVariant != null) {
                        // Once a variant is applied, Done replaces Generate and dismisses the
                        // screen. It has no enabled flag, so it stays tappable during a run.
                        TextButton(onClick = onDismiss) {
                            Text(stringResource(R.string.social_publish_longform_done))
                        }
                    } else {
                        TextButton(onClick = onGenerate, enabled = hasEnoughMaterial) {
                            trailingButtonContent(hasEnoughMaterial)
                        }
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = SysaTraColors.background)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState, Modifier.dialogBottomSafe()) },
        containerColor = SysaTraColors.background
    ) { padding ->
        LongformArticleEntryContent(
            state = state,
            onTopicChange = onTopicChange,
            onArticleStyleChange = onArticleStyleChange,
            onTargetLengthChange = onTargetLengthChange,
            onSupplementaryChange = onSupplementaryChange,
            onOpenPOIPicker = onOpenPOIPicker,
            onShowVariantPicker = onShowVariantPicker,
            onRegenerate = onRegenerate,
            onCopyMarkdown = onCopyMarkdown,
            onOpenWeb = onOpenWeb,
            onStartSegmentCopy = onStartSegmentCopy,
            onCopyComposeUrl = onCopyComposeUrl,
            focusManager = focusManager,
            contentPadding = padding
        )
    }
}

/**
 * The loading form of the Generate label is used whenever Generate is disabled, both while a run
 * is in progress and when no records exist yet.
 */
@Composable
private fun RowScope.trailingButtonContent(hasEnoughMaterial: Boolean) =
    if (hasEnoughMaterial) Text(stringResource(R.string.social_publish_longform_generate))
    else ActionRowLabel(
        stringResource(R.string.social_publish_longform_generate),
        loading = true
    )
