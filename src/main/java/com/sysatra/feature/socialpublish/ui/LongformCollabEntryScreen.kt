/*
 * Shows a full-screen dialog where the user picks a template, a topic and a target length for a
 * longform article built from an album, then starts generation through
 * LongformCollabEntryViewModel. The public composable collects the view model's state, binds the
 * album, and stacks up to three dialogs: the entry form, a variant picker while a pending draft
 * exists, and a progress overlay while a run is active. The private screen holds no state of its
 * own. It draws the state it receives and sends every edit up through callbacks, so each change
 * returns as new view model state. Starting a run and choosing a variant both pass a callback that
 * opens the returned URL in the browser.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleSpec

@Composable
fun LongformCollabEntryDialog(
    albumId: String,
    albumTitle: String,
    photoCount: Int,
    onDismiss: () -> Unit,
    viewModel: LongformCollabEntryViewModel = hiltViewModel(),
) {
    // Collected with lifecycle awareness, so the dialogs recompose on each new state only while
    // the lifecycle is at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on albumId only, so the refresher wiring and the bind call run again when the album
    // changes but not when only albumTitle or photoCount changes. wireTokenRefresher is always
    // called before bind.
    LaunchedEffect(albumId) {
        viewModel.wireTokenRefresher()
        viewModel.bind(albumId, albumTitle, photoCount)
    }
    // Back presses and outside taps are ignored while a run is active. The lambda reads
    // state.isRunning from the latest recomposition.
    Dialog(
        onDismissRequest = { if (!state.isRunning) onDismiss() },
        properties = socialFullScreenDialogProperties(),
    ) {
        EnableFullScreenDialogWindowInsets()
        // The callbacks are forwarded straight to the view model. The length buttons send fixed
        // deltas of -1000 and +1000, and the view model decides the resulting value.
        LongformCollabEntryScreen(
            state = state,
            onDismiss = onDismiss,
            onTopicChange = viewModel::setTopic,
            onTemplateChange = viewModel::setTemplate,
            onPresetChange = viewModel::setTargetPreset,
            onMinus = { viewModel.adjustTargetLength(-1000) },
            onPlus = { viewModel.adjustTargetLength(1000) },
            onRun = {
                viewModel.runCollab(
                    onOpenUrl = { url -> LongformBrowserLauncher.openComposeUrl(context, url) },
                    onDismiss = onDismiss,
                )
            },
        )
    }
    // Both conditions must hold. The non-null check here is what the !! on pendingDraft below
    // relies on.
    if (state.showVariantPicker && state.pendingDraft != null) {
        Dialog(onDismissRequest = viewModel::dismissVariantPicker, properties = socialFullScreenDialogProperties()) {
            EnableFullScreenDialogWindowInsets()
            val draft = state.pendingDraft!!
            // The picker receives the draft's image pool and the current preset. A selection goes
            // to applyVariant with the same URL opener and dismiss callback that runCollab gets,
            // so either path can open the browser and close the entry dialog.
            LongformVariantPickerSheet(
                variants = state.variants,
                imagePool = draft.imagePool,
                preset = state.targetPreset,
                onSelect = { variant ->
                    viewModel.applyVariant(
                        variant = variant,
                        onOpenUrl = { url -> LongformBrowserLauncher.openComposeUrl(context, url) },
                        onDismiss = onDismiss,
                    )
                },
                onDismiss = viewModel::dismissVariantPicker,
            )
        }
    }
    // Its dismiss request does nothing, so the user cannot close the overlay. It disappears only
    // when the view model sets isRunning back to false.
    if (state.isRunning) {
        Dialog(onDismissRequest = {}, properties = socialFullScreenDialogProperties()) {
            LongformGenerationProgressOverlay(notice = state.progressNotice)
        }
    }
}

/**
 * Renders only what is in state and reports every interaction through the callbacks. Keeping it
 * free of the view model leaves the wiring in LongformCollabEntryDialog.
 */
@Composable
private fun LongformCollabEntryScreen(
    state: LongformCollabEntryUiState,
    onDismiss: () -> Unit,
    onTopicChange: (String) -> Unit,
    onTemplateChange: (String) -> Unit,
    onPresetChange: (String) -> Unit,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onRun: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // Resources are captured because some LongformArticleCopy helpers take Resources and format
    // text themselves, for example photo counts and lengths. Others return only a resource id for
    // stringResource.
    val resources = LocalContext.current.resources
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.title_longform_collab_entry)) },
                navigationIcon = {
                    TextButton(onClick = onDismiss, enabled = !state.isRunning) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                actions = {
                    TextButton(onClick = onRun, enabled = !state.isRunning) {
                        Text(stringResource(R.string.longform_collab_run))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        // Tapping outside the fields clears focus.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { focusManager.clearFocus() },
                ),
        ) {
            // Scrolling is applied before padding, so the 16dp inset scrolls with the content
            // instead of staying fixed around it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = stringResource(LongformArticleCopy.collabSectionAlbumRes()),
                    style = MaterialTheme.typography.titleSmall,
                    color = SysaTraColors.textSecondary,
                )
                Text(state.albumTitle)
                Text(
                    text = LongformArticleCopy.collabPhotoHint(resources, state.photoCount),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
                Text(
                    text = stringResource(LongformArticleCopy.collabSectionTemplateRes()),
                    style = MaterialTheme.typography.titleSmall,
                    color = SysaTraColors.textSecondary,
                )
                // Each template gets one button, and the selected template's button is disabled.
                // That disabled button is the only selection marker, so tapping it again cannot
                // resend the same template.
                LongformArticleSpec.COLLAB_TEMPLATES.forEach { template ->
                    TextButton(
                        onClick = { onTemplateChange(template) },
                        enabled = state.template != template,
                    ) {
                        Text(stringResource(LongformArticleSpec.collabTemplateLabelRes(template)))
                    }
                }
                // Label and placeholder use the same string. The Done action clears focus, which
                // also hides the keyboard.
                OutlinedTextField(
                    value = state.topic,
                    onValueChange = onTopicChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.collab_section_topic)) },
                    placeholder = { Text(stringResource(R.string.collab_section_topic)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                    colors = socialPublishTextFieldColors(),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onMinus) {
                        Text(stringResource(R.string.longform_target_minus_1k))
                    }
                    // Shows state.targetTextLength as formatted by the copy helper. The value
                    // updates only after the view model applies a delta or a preset.
                    Text(LongformArticleCopy.targetLength(resources, state.targetTextLength))
                    TextButton(onClick = onPlus) {
                        Text(stringResource(R.string.longform_target_plus_1k))
                    }
                }
                // Selection is plain equality against targetPreset. If the state holds a preset
                // outside ENTRY_TARGET_PRESETS, no segment appears selected. itemShape uses the
                // index and count to round only the outer ends of the first and last segments.
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    LongformArticleSpec.ENTRY_TARGET_PRESETS.forEachIndexed { index, preset ->
                        SegmentedButton(
                            selected = state.targetPreset == preset,
                            onClick = { onPresetChange(preset) },
                            shape = SegmentedButtonDefaults.itemShape(
                                index = index,
                                count = LongformArticleSpec.ENTRY_TARGET_PRESETS.size,
                            ),
                            label = {
                                Text(LongformArticleCopy.presetLabel(resources, preset))
                            },
                        )
                    }
                }
                // The error line appears at the bottom of the form only while errorNotice is
                // non-null. longformNoticeText turns the notice into its display text.
                state.errorNotice?.let { notice ->
                    Text(
                        text = longformNoticeText(notice),
                        color = SysaTraColors.error,
                    )
                }
            }
        }
    }
}
