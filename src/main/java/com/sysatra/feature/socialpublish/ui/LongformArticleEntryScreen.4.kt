package com.sysatra.feature.socialpublish.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.socialpublish.R

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) { 
    state.value = value
}

private fun copyMarkdownAction(
    model: LongformArticleEntryViewModel,
    context: Context,
) {
    // A null result means nothing is copied and the copied state is left unchanged. The mark comes
    // only after the clipboard write.
    model.copyAppliedMarkdown()?.let { markdown ->
        LongformClipboard.copyMarkdown(
            context = context,
            markdown = markdown,
        )
        model.markCopiedMarkdown()
    }
}

private fun openComposeUrlAction(
    model: LongformArticleEntryViewModel,
    context: Context,
) {
    // Does nothing when no compose URL is available.
    model.composeUrl()?.let { url -> LongformBrowserLauncher.openComposeUrl(context, url) }
}

private fun copyComposeUrlAction(
    model: LongformArticleEntryViewModel,
    context: Context,
) {
    // With no compose URL, neither the clipboard write nor markCopiedComposeURL happens.
    model.composeUrl()?.let { url ->
        LongformClipboard.copyText(
            context = context,
            text = url,
            label = "longform-compose-url",
        )
        model.markCopiedComposeURL()
    }
}

private fun showFlag(state: MutableState<Boolean>) {
    writeFlag(state, value = true)
}

private fun hideFlag(state: MutableState<Boolean>) {
    writeFlag(state, value = false)
}

@Composable
private fun variantPickerContent(
    model: LongformArticleEntryViewModel,
    state: State<LongformArticleEntryUiState>,
) {
    EnableFullScreenDialogWindowInsets()
    LongformVariantPickerSheet(
        variants = readUiState(state).variants,
        imagePool = readUiState(state).pendingDraft!!.imagePool,
        targetPreset = readUiState(state).targetPreset,
        onSelectVariant = model::variantSelectTarget,
        onDismiss = model::variantDismissTarget,
    )
}

private fun noOpAction() { }

@Composable
private fun progressOverlay(state: State<LongformArticleEntryUiState>) {
    LongformGenerationProgressOverlay(
        notice = readUiState(state).progressNotice,
    )
}

@Composable
private fun creditConfirmText(
    cost: Int,
    state: State<LongformArticleEntryUiState>,
) { 
    Text(
        text = LongformArticleCopy.creditSpendConfirmMessage(
            resources = LocalContext.current.resources,
            cost = cost,
            remaining = readUiState(state).creditsRemaining,
        ),
    )
}

@Composable
private fun firstActionButton(model: LongformArticleEntryViewModel) {
    TextButton(
        onClick = model::firstActionTarget,
        content = {
            Text(
                text = stringResource(R.string.social_image_studio_longform_action_continue),
            )
        }, 
    )
}

@Composable
private fun secondActionButton(model: LongformArticleEntryViewModel) {
    TextButton(
        onClick = model::secondActionTarget,
        content = { 
            basicCancelLabel()
        }, 
    )
}

private fun noOpAction2() { }
