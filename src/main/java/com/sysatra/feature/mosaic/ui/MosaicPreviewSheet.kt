/*
 * Shows a full-screen dialog that previews one mosaic composition and lets the user adjust, save
 * or share it, with all data coming from MosaicPreviewViewModel.uiState. MosaicPreviewSheet binds
 * the incoming presentation to the view model, collects its state and picks a loading, failed or
 * ready pane from loadState. The ready pane draws the preview bitmap, notes and the controls for
 * the composition's mode. Each user action calls back into the view model, and the screen redraws
 * from the state it emits next. The isSaving and isExporting flags together lock every control
 * while work runs.
 */
package com.sysatra.feature.mosaic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.design.theme.SysaTraSpacing
import com.sysatra.feature.mosaic.R
import com.sysatra.feature.mosaic.domain.MosaicComposePresentation
import com.sysatra.feature.mosaic.domain.MosaicComposition
import com.sysatra.feature.mosaic.domain.MosaicSingleMode
import com.sysatra.feature.mosaic.domain.MosaicTemplate

/**
 * Track colour behind the template picker; unselected chips are transparent, so this colour shows
 * through them, while the selected chip paints SysaTraColors.Surface over it.
 */
private val SegmentTrack = Color(0xFFE8E4DE)

/**
 * Entry composable; onSavedMediaId defaults to a no-op, and viewModel comes from Hilt unless the
 * caller passes one.
 */
@Composable
fun MosaicPreviewSheet(
    presentation: MosaicComposePresentation,
    onDismiss: () -> Unit,
    onSavedMediaId: (Long) -> Unit = {},
    viewModel: MosaicPreviewViewModel = hiltViewModel(),
) {
    // State is collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the whole sheet.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on presentation, so bind runs on first composition and again only when a different
    // (non-equal) presentation is passed, not on every recomposition.
    LaunchedEffect(presentation) { viewModel.bind(presentation) }
    // Reports the saved media id once the "saved" feedback is shown.
    LaunchedEffect(state.messageResId, viewModel.lastSavedMediaId) {
        // lastSavedMediaId is read from the view model directly, not from state; the callback runs
        // only when the current message is mosaic_saved and an id exists, and it can run again
        // whenever either key changes while that still holds.
        val mediaId = viewModel.lastSavedMediaId
        if (state.messageResId == R.string.mosaic_saved && mediaId != null) {
            onSavedMediaId(mediaId)
        }
    }

    // usePlatformDefaultWidth = false lets the dialog span the full screen width; system insets
    // are then handled by the Surface below.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Status bar, navigation bar and IME padding are applied in turn, so the content stays
        // clear of system bars and moves above the keyboard when the glyph field has focus.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
            color = SysaTraColors.Background,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                MosaicPreviewHeader(onDismiss = onDismiss)
                when (state.loadState) {
                    MosaicLoadState.LOADING -> MosaicMessagePane(
                        text = stringResource(R.string.mosaic_loading),
                        showProgress = true,
                    )
                    // A failed load shows the same empty-preview text as any other unusable
                    // result, with the library icon instead of a spinner.
                    MosaicLoadState.FAILED -> {
                        MosaicMessagePane(text = stringResource(R.string.mosaic_preview_empty))
                    }
                    MosaicLoadState.READY -> {
                        val composition = state.composition
                        // A READY state with no composition, or one in GUIDE mode, falls through
                        // to the degrade message, so MosaicReadyContent only ever receives a
                        // non-GUIDE composition.
                        if (composition != null && composition.mode != MosaicSingleMode.GUIDE) {
                            // Each callback is remembered per view model so the lambda instances
                            // stay the same across recompositions; onShare is also keyed on
                            // context because it captures it to launch the share intent.
                            MosaicReadyContent(
                                composition = composition,
                                state = state,
                                onTemplate = remember(viewModel) { { viewModel.selectTemplate(it) } },
                                onGlyphChange = remember(viewModel) { { viewModel.updateGlyphDraft(it) } },
                                onGlyphSubmit = remember(viewModel) { { viewModel.commitGlyphDraft() } },
                                onCuration = remember(viewModel) { { viewModel.replaceCurationPhoto() } },
                                onSave = remember(viewModel) { { viewModel.saveToPhotos() } },
                                onShare = remember(viewModel, context) {
                                    { viewModel.share { intent -> context.startActivity(intent) } }
                                },
                            )
                        } else {
                            MosaicMessagePane(
                                text = stringResource(R.string.mosaic_degrade_pool_below),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MosaicPreviewHeader(onDismiss: () -> Unit) {
    // The close button and the title are overlaid in a Box, so the title stays centred on the full
    // width whatever the button's size.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SysaTraSpacing.md.dp, vertical = 10.dp),
    ) {
        // RoundedCornerShape(50) means 50 percent corners, giving a round button around the padded
        // close icon.
        Surface(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.CenterStart),
            shape = RoundedCornerShape(50),
            color = SysaTraColors.Surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
            content = {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = null,
                    modifier = Modifier.padding(8.dp),
                )
            },
        )
        Text(
            text = stringResource(R.string.mosaic_sheet_title),
            modifier = Modifier.align(Alignment.Center),
            color = SysaTraColors.TextPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Centred full-size message: with showProgress a spinner sits 16dp above the text, otherwise a 60
 * percent alpha library icon sits 12dp above it.
 */
@Composable
private fun MosaicMessagePane(text: String, showProgress: Boolean = false) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showProgress) {
            CircularProgressIndicator(color = SysaTraColors.Primary)
            Spacer(modifier = Modifier.height(16.dp))
        } else {
            Icon(
                imageVector = Icons.Outlined.PhotoLibrary,
                contentDescription = null,
                tint = SysaTraColors.TextSecondary.copy(alpha = 0.6f),
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 32.dp),
            color = SysaTraColors.TextSecondary,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Stateless body of the ready pane: it reads everything from composition and state, sends every
 * action out through the callbacks and adds sections depending on mode and preferred template.
 */
@Composable
private fun MosaicReadyContent(
    composition: MosaicComposition,
    state: MosaicPreviewUiState,
    onTemplate: (MosaicTemplate) -> Unit,
    onGlyphChange: (String) -> Unit,
    onGlyphSubmit: () -> Unit,
    onCuration: () -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
) {
    // Controls are disabled while a save or an export is running.
    val busy = state.isSaving || state.isExporting
    // Padding is applied after verticalScroll, so it scrolls with the content; the second padding
    // adds another md at the bottom, giving 2 × md below the last button.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(SysaTraSpacing.md.dp)
            .padding(bottom = SysaTraSpacing.md.dp),
        verticalArrangement = Arrangement.spacedBy(SysaTraSpacing.md.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The preview appears only once a bitmap exists; it is forced square and ContentScale.Fit
        // letterboxes a non-square bitmap inside that square.
        state.previewBitmap?.let { bitmap ->
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(SysaTraRadius.lg.dp))
                    .border(1.dp, SysaTraColors.Border, RoundedCornerShape(SysaTraRadius.lg.dp)),
                contentScale = ContentScale.Fit,
            )
        }
        Text(
            text = stringResource(composition.mode.titleRes()),
            color = SysaTraColors.TextPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        // Shown only when the composition carries a degrade reason, as a secondary note under the
        // mode title.
        composition.degradeReason?.let { reason ->
            Text(
                text = stringResource(reason.messageRes()),
                color = SysaTraColors.TextSecondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        // Banner explaining that the requested template could not be used; see
        // mosaicTemplateFallbackRes for when it appears.
        mosaicTemplateFallbackRes(state.preferredTemplate, composition.template)?.let { res ->
            Text(
                text = stringResource(res),
                color = SysaTraColors.TextSecondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        // CURATION mode gets an icon-only button that asks the view model to replace the curation
        // photo.
        if (composition.mode == MosaicSingleMode.CURATION) {
            SysaTraSecondaryOutlinedButton(
                onClick = onCuration,
                enabled = !busy,
                heightDp = 36,
                content = {
                    Icon(
                        imageVector = Icons.Outlined.Collections,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                },
            )
        }
        // Only FULL_MOSAIC offers the template picker; the glyph row depends on the preferred
        // template, not on the template the composition ended up with, so it stays visible even
        // when a fallback banner is shown.
        if (composition.mode == MosaicSingleMode.FULL_MOSAIC) {
            MosaicShapePicker(
                template = state.preferredTemplate,
                enabled = !busy,
                onSelect = onTemplate,
            )
            if (state.preferredTemplate == MosaicTemplate.DIGIT_TEXT) {
                // Submit is enabled when not busy and either the draft differs from the committed
                // glyphText or MosaicGlyphTextEval.notAcceptedCurrent returns true for the pair;
                // for example, a draft "12" equal to glyphText "12" can be submitted only through
                // the second check.
                MosaicGlyphRow(
                    text = state.glyphDraft,
                    hintLimit = state.glyphDraftInvalid,
                    enabled = !busy,
                    submitEnabled = !busy && (
                        state.glyphDraft != state.glyphText ||
                            MosaicGlyphTextEval.notAcceptedCurrent(state.glyphDraft, state.glyphText)
                        ),
                    onGlyphChange = onGlyphChange,
                    onGlyphSubmit = onGlyphSubmit,
                )
            }
        }
        // Save feedback stays visible until the state clears messageResId.
        state.messageResId?.let { res ->
            Text(
                text = stringResource(res),
                color = SysaTraColors.TextSecondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        // Save needs no running work and a composition; while saving, a spinner replaces the icon
        // and label, and the shared busy flag also disables Share.
        SysaTraSecondaryOutlinedButton(
            onClick = onSave,
            enabled = !busy && state.composition != null,
            heightDp = 50,
            content = {
                if (state.isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = SysaTraColors.Primary,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.FileDownload,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = stringResource(R.string.mosaic_save),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            },
        )
        // Same gating as Save; while exporting, its spinner is drawn in the Surface colour instead
        // of the Primary colour used by the Save spinner.
        SysaTraPrimaryButton(
            onClick = onShare,
            enabled = !busy && state.composition != null,
            heightDp = 50,
            content = {
                if (state.isExporting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = SysaTraColors.Surface,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.IosShare,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = stringResource(R.string.mosaic_share),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            },
        )
    }
}

/**
 * Segmented control with two equal-weight chips for HEART and DIGIT_TEXT; BIG_TEXT has no chip, so
 * when it is the template neither chip shows as selected.
 */
@Composable
private fun MosaicShapePicker(
    template: MosaicTemplate,
    enabled: Boolean,
    onSelect: (MosaicTemplate) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().height(34.dp),
        shape = RoundedCornerShape(9.dp),
        color = SegmentTrack,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(3.dp),
        ) {
            MosaicShapeChip(
                text = stringResource(R.string.mosaic_shape_heart),
                selected = template == MosaicTemplate.HEART,
                enabled = enabled,
                onClick = remember(onSelect) { { onSelect(MosaicTemplate.HEART) } },
                modifier = Modifier.weight(1f),
            )
            MosaicShapeChip(
                text = stringResource(R.string.mosaic_shape_text),
                selected = template == MosaicTemplate.DIGIT_TEXT,
                enabled = enabled,
                onClick = remember(onSelect) { { onSelect(MosaicTemplate.DIGIT_TEXT) } },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun MosaicShapeChip(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A selected chip gets the Surface fill, 1dp shadow and medium text weight; an unselected one
    // is transparent with normal weight, letting SegmentTrack show.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxHeight(),
        enabled = enabled,
        shape = RoundedCornerShape(7.dp),
        color = if (selected) SysaTraColors.Surface else Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = if (selected) 1.dp else 0.dp,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = text,
                color = if (selected) SysaTraColors.TextPrimary else SysaTraColors.TextSecondary,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Single-line glyph entry with a confirm button and one hint line; editing and committing are
 * separate, so typing changes only the draft until submit.
 */
@Composable
private fun MosaicGlyphRow(
    text: String,
    hintLimit: Boolean,
    enabled: Boolean,
    submitEnabled: Boolean,
    onGlyphChange: (String) -> Unit,
    onGlyphSubmit: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SysaTraSpacing.xs.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(SysaTraSpacing.sm.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field is fully controlled: each edit goes to onGlyphChange, and the shown text
            // is whatever the caller passes back as text.
            BasicTextField(
                value = text,
                onValueChange = onGlyphChange,
                modifier = Modifier.weight(1f).height(40.dp),
                enabled = enabled,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = SysaTraColors.TextPrimary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = remember<KeyboardActionScope.() -> Unit>(onGlyphSubmit) { { onGlyphSubmit() } },
                ),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(SysaTraRadius.md.dp))
                            .background(SysaTraColors.Surface)
                            .border(1.dp, SysaTraColors.Border, RoundedCornerShape(SysaTraRadius.md.dp))
                            .padding(horizontal = SysaTraSpacing.md.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder is drawn only for an empty value, in the same Box and
                        // before inner(), so the cursor layer sits on top of it.
                        if (text.isEmpty()) {
                            Text(
                                text = stringResource(R.string.mosaic_glyph_placeholder),
                                color = SysaTraColors.TextSecondary,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                        inner()
                    }
                },
            )
            // The check button follows submitEnabled, which the caller computes.
            SysaTraSecondaryOutlinedButton(
                onClick = onGlyphSubmit,
                enabled = submitEnabled,
                modifier = Modifier.widthIn(min = 72.dp),
                heightDp = 40,
                centerText = false,
                content = {
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                },
            )
        }
        // When hintLimit is true the limit message replaces the normal hint in the same place.
        Text(
            text = stringResource(
                if (hintLimit) R.string.mosaic_glyph_limit else R.string.mosaic_glyph_hint,
            ),
            color = SysaTraColors.TextSecondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Returns a banner string only when the composition's template is known and differs from the
 * preferred one; for example, preferred HEART with actual DIGIT_TEXT gives the heart banner, HEART
 * with HEART gives null, and a null actual always gives null.
 */
private fun mosaicTemplateFallbackRes(
    preferred: MosaicTemplate,
    actual: MosaicTemplate?,
): Int? {
    if (actual == null || actual == preferred) return null
    // The branch is chosen by the preferred template, not the actual one, and a preferred BIG_TEXT
    // yields no banner; since this when is an expression over the enum, a new MosaicTemplate value
    // forces a branch here.
    return when (preferred) {
        MosaicTemplate.HEART -> R.string.mosaic_fallback_heart_banner
        MosaicTemplate.DIGIT_TEXT -> R.string.mosaic_fallback_text_banner
        MosaicTemplate.BIG_TEXT -> null
    }
}
