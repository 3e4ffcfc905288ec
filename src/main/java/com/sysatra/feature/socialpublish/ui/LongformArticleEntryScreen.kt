/*
 * Builds the Compose UI for entering a longform article request and acting on the result.
 * LongformEntryDialog hosts the form in a modal bottom sheet and hands one
 * LongformArticleEntryViewModel to LongformArticleEntryRoute. The route starts the model once,
 * collects its state and opens dialogs and sheets for variant picking, progress, credit
 * confirmation, paywall and place picking. LongformArticleEntryScreen and the section and row
 * composables below it only read the state they are given and report user input through callbacks.
 * Every edit reaches the model through those callbacks, and the new state flows back down.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.KeyFactFieldSpec
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleChunkSplitter
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleSpec
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformDraftPreviewSnapshot
import com.sysatra.feature.socialpublish.domain.LongformJobBillingSpec
import com.sysatra.feature.socialpublish.domain.LongformSupplementaryFieldSpec

enum class LongformSheetStage {
    GENERATE,
    LOADING,
    ;

}

/**
 * Bottom-sheet host for the entry form. The caller supplies the starting form values and gets them
 * back through onSessionValuesChange when the sheet closes. Each newly applied draft is passed to
 * onPreviewReady. The same model instance is given to the route, so the sheet's guards and the
 * route read one shared state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LongformEntryDialog(
    refs: List<Long>,
    onDismiss: () -> Unit,
    initialStyle: LongformArticleStyle,
    initialTopic: String,
    initialTargetTextLength: Int,
    creditsRemaining: Int,
    poiName: String?,
    useAdvancedGrouping: Boolean,
    longformSessionId: String?,
    initialValues: List<KeyFactValue>,
    onSessionValuesChange: (LongformArticleStyle, String, Int, List<KeyFactValue>) -> Unit,
    onPreviewReady: (LongformDraftPreviewSnapshot) -> Unit,
    model: LongformArticleEntryViewModel = hiltViewModel(),
) {
    // Plain collectAsState, not lifecycle-aware. The lambdas below read uiState.value when they
    // run, so they see the latest running flag rather than the value from the last composition.
    val uiState = model.state.collectAsState()
    // Each applied draft is handed to the caller as a preview snapshot, so the draft screen can
    // show and resume it after the sheet is closed.
    val appliedDraft = uiState.value.appliedDraft
    // Keyed on the draft value. The effect restarts only when appliedDraft changes, so one draft
    // is reported once per change. A null draft returns without calling the callback.
    LaunchedEffect(appliedDraft) {
        val draft = appliedDraft ?: return@LaunchedEffect
        onPreviewReady(
            LongformDraftPreviewSnapshot(
                title = draft.title,
                blocks = draft.blocks,
                imagePool = draft.imagePool,
                preset = draft.targetPreset,
                draftToken = draft.token,
                placeName = draft.placeName,
            ),
        )
    }
    // Hands the current form back to the caller and closes, unless a generation is still running.
    fun dismissAndPersist() {
        // Guards the Cancel and Done buttons, which call this function directly. Closing while a
        // job runs would drop the form values mid-generation.
        if (uiState.value.isRunning) {
            return
        }
        // The snapshot comes from the model rather than uiState, and onSessionValuesChange runs
        // before onDismiss so the caller has the values before the sheet is removed.
        val snapshot = model.formSnapshot()
        onSessionValuesChange(
            snapshot.articleStyle,
            snapshot.topic,
            snapshot.targetTextLength,
            snapshot.supplementaryValues,
        )
        onDismiss()
    }
    // skipPartiallyExpanded makes the sheet open straight to full height. The confirmValueChange
    // lambda rejects only the Hidden target while running. Any target is accepted when idle, and
    // expanding stays allowed while busy.
    val sheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { value ->
                // The sheet cannot be hidden while a generation is running.
                !uiState.value.isRunning || value != SheetValue.Hidden
            },
        )
    // The sheet's own dismiss request (scrim tap, back) goes through the same persist path as the
    // buttons, with the same running check.
    ModalBottomSheet(
        onDismissRequest = {
            if (!uiState.value.isRunning) {
                dismissAndPersist()
            }
        },
        sheetState = sheetState,
    ) {
        // The content box takes 92% of the screen height, for example 736dp on an 800dp-tall
        // screen. imePadding then shrinks it so the keyboard does not cover the fields.
        val configuration = LocalConfiguration.current
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(
                        (configuration.screenHeightDp.dp * 0.92f),
                    ).imePadding(),
        ) {
            // onDismiss is routed through dismissAndPersist, so leaving from inside the form also
            // writes the values back to the caller.
            LongformArticleEntryRoute(
                mediaIds = refs,
                onDismiss = { dismissAndPersist() },
                initialArticleStyle = initialStyle,
                initialTopic = initialTopic,
                initialTargetTextLength = initialTargetTextLength,
                initialCreditsRemaining = creditsRemaining,
                initialPlaceName = poiName,
                hasArticleGrouping = useAdvancedGrouping,
                groupingSessionId = longformSessionId,
                initialSupplementaryValues = initialValues,
                viewModel = model,
            )
        }
    }
}

/**
 * Wires one model to the entry screen and the overlays around it. The model is started once per
 * entry. Its state is collected with lifecycle awareness, and model methods become the screen's
 * callbacks. Copy and open actions that need a Context are kept in the private helpers below.
 */
@androidx.compose.runtime.Composable
fun LongformArticleEntryRoute(
    mediaIds: List<Long>,
    onDismiss: () -> Unit,
    initialArticleStyle: LongformArticleStyle = LongformArticleStyle.OTHER,
    initialTopic: String = "",
    initialTargetTextLength: Int = 1500,
    initialCreditsRemaining: Int = 0,
    initialPlaceName: String? = null,
    hasArticleGrouping: Boolean = false,
    groupingSessionId: String? = null,
    initialSupplementaryValues: List<com.sysatra.feature.socialpublish.domain.KeyFactValue> = emptyList(),
    viewModel: LongformArticleEntryViewModel = hiltViewModel()
) {
    // Stable launch key: the effect re-runs only for a new composition entry (fresh System.nanoTime)
    // or a change of mediaIds.
    val launchKey = androidx.compose.runtime.remember { System.nanoTime() }
    androidx.compose.runtime.LaunchedEffect(
        launchKey,
        mediaIds
    ) {
        // The token refresher is wired before prepare, so any work prepare starts already has it
        // in place. Both calls run again if mediaIds changes.
        viewModel.wireTokenRefresher()
        viewModel.prepare(
            mediaIds = mediaIds,
            initialArticleStyle = initialArticleStyle,
            initialTopic = initialTopic,
            initialTargetTextLength = initialTargetTextLength,
            initialCreditsRemaining = initialCreditsRemaining,
            initialPlaceName = initialPlaceName,
            hasArticleGrouping = hasArticleGrouping,
            groupingSessionId = groupingSessionId,
            initialSupplementaryValues = initialSupplementaryValues
        )
    }
    // uiState is kept as a State object as well as delegated. The variant picker, progress overlay
    // and credit text read it lazily through readUiState.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state by uiState
    val context = LocalContext.current
    // Local UI flag, not part of the model state. It survives recomposition but is reset when the
    // route leaves composition.
    var showSegmentCopySheet by androidx.compose.runtime.remember { mutableStateOf(false) }
    LongformArticleEntryScreen(
        state = state,
        onDismiss = onDismiss,
        onTopicChange = viewModel::setTopic,
        onArticleStyleChange = viewModel::setArticleStyle,
        onTargetLengthChange = viewModel::setTargetTextLength,
        onSupplementaryChange = viewModel::setSupplementaryValue,
        onOpenPOIPicker = viewModel::openPOIPicker,
        onGenerate = viewModel::onGenerateClicked,
        onRegenerate = viewModel::onRegenerateClicked,
        onShowVariantPicker = viewModel::showVariantPicker,
        onCopyMarkdown = { copyMarkdownAction(viewModel, context) },
        onOpenWeb = { openComposeUrlAction(viewModel, context) },
        onCopyComposeUrl = { copyComposeUrlAction(viewModel, context) },
        onStartSegmentCopy = { showSegmentCopySheet = true }
    )
    // The segment copy sheet needs both a variant (title and blocks) and a draft (image pool). The
    // null checks here are what the !! reads below depend on.
    if (showSegmentCopySheet &&
        state.appliedVariant != null &&
        state.appliedDraft != null
    ) {
        // markPublishedAfterCopy is passed as the callback, so the sheet decides when the first
        // copy counts as publishing.
        LongformSegmentCopySheet(
            title = state.appliedVariant!!.title,
            blocks = state.appliedVariant!!.blocks,
            imagePool = state.appliedDraft!!.imagePool,
            preset = state.targetPreset,
            onDismiss = { showSegmentCopySheet = false },
            publishedDraft = state.appliedDraft,
            onPublishAfterFirstCopy = viewModel::markPublishedAfterCopy
        )
    }
    // The picker is opened only with a pending draft, because variantPickerContent reads
    // pendingDraft with !! for its image pool.
    if (state.showVariantPicker && state.pendingDraft != null) {
        Dialog(
            onDismissRequest = viewModel::dismissVariantPicker,
            properties = socialFullScreenDialogProperties()
        ) {
            // The whole State is passed rather than a snapshot, so the picker content reads
            // current values on each recomposition.
            variantPickerContent(model = viewModel, state = uiState)
        }
    }
    if (state.isRunning) {
        // The running overlay cannot be dismissed.
        Dialog(
            onDismissRequest = {},
            properties = socialFullScreenDialogProperties()
        ) {
            progressOverlay(uiState)
        }
    }
    // Cost shown in the confirm dialog. Regeneration is priced from the target length. A first
    // generation uses the estimate's total, or 0 when no estimate exists.
    if (state.showCreditSpendConfirm) {
        // For example, a pending regenerate with targetTextLength 1500 shows
        // regenerateTextCredits(1500), whatever billingEstimate holds.
        val spendCredits = if (state.pendingCreditConfirmIsRegen) {
            LongformJobBillingSpec.regenerateTextCredits(state.targetTextLength)
        } else {
            state.billingEstimate?.totalCredits ?: 0
        }
        AlertDialog(
            onDismissRequest = viewModel::dismissCreditSpendConfirm,
            title = { Text(text = stringResource(R.string.longform_article_credit_warning_title)) },
            text = { creditConfirmText(cost = spendCredits, state = uiState) },
            confirmButton = { firstActionButton(viewModel) },
            dismissButton = { secondActionButton(viewModel) }
        )
    }
    // Only the paywall alert is driven by state here. The membership sheet is fixed off, and the
    // CTA only dismisses the alert.
    CaptionCreditsPaywallDialogs(
        showPaywallAlert = state.showCaptionPaywall,
        onDismissPaywallAlert = viewModel::dismissCaptionPaywall,
        showMembershipSheet = false,
        onDismissMembershipSheet = {},
        onPaywallCtaClick = viewModel::dismissCaptionPaywall
    )
    if (state.showPOIPicker) {
        // Only the field id "restaurant_name" selects the restaurant strings. Any other id,
        // including null, gets the hotel title, placeholder and empty text.
        val isRestaurant = state.activePOIFieldId == "restaurant_name"
        DraftPOIPickerSheet(
            latitude = state.anchorLat,
            longitude = state.anchorLng,
            title = if (isRestaurant) {
                stringResource(LongformArticleCopy.restaurantPoiTitleRes())
            } else {
                stringResource(LongformArticleCopy.hotelPoiTitleRes())
            },
            searchPlaceholder = if (isRestaurant) {
                stringResource(LongformArticleCopy.restaurantPoiSearchPlaceholderRes())
            } else {
                stringResource(LongformArticleCopy.hotelPoiSearchPlaceholderRes())
            },
            emptyTitle = if (isRestaurant) {
                stringResource(LongformArticleCopy.restaurantPoiNoResultsRes())
            } else {
                stringResource(LongformArticleCopy.hotelPoiNoResultsRes())
            },
            onSearch = viewModel::searchPOIs,
            onFetchNearby = viewModel::searchNearbyPOIs,
            onSelect = viewModel::confirmPOI,
            onDismiss = viewModel::dismissPOIPicker
        )
    }
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) { 
    state.value = value
}

/**
 * Copies the applied draft's markdown when the model returns some. It marks the copy only after
 * the clipboard call, and does nothing on null.
 */
private fun copyMarkdownAction(
    model: LongformArticleEntryViewModel,
    context: Context,
) {
    model.copyAppliedMarkdown()?.let { markdown ->
        LongformClipboard.copyMarkdown(
            context = context,
            markdown = markdown,
        )
        model.markCopiedMarkdown()
    }
}

/**
 * Opens the compose URL only when the model has one. A null URL leaves the screen unchanged and is
 * not marked.
 */
private fun openComposeUrlAction(
    model: LongformArticleEntryViewModel,
    context: Context,
) {
    model.composeUrl()?.let { url -> LongformBrowserLauncher.openComposeUrl(context, url) }
}

/**
 * Copies the compose URL as plain text with a fixed clip label. It then flips the model's copied
 * flag, which switches the row label to its copied form.
 */
private fun copyComposeUrlAction(
    model: LongformArticleEntryViewModel,
    context: Context,
) {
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

/**
 * Full-screen variant picker body. It assumes the caller has checked pendingDraft is non-null.
 * Picking or dismissing goes straight to the model.
 */
@Composable
internal fun variantPickerContent(
    model: LongformArticleEntryViewModel,
    state: State<LongformArticleEntryUiState>,
) {
    // Called before the sheet so the dialog window's insets are set up before content is laid out
    // in it.
    EnableFullScreenDialogWindowInsets()
    LongformVariantPickerSheet(
        variants = readUiState(state).variants,
        imagePool = readUiState(state).pendingDraft!!.imagePool,
        preset = readUiState(state).targetPreset,
        onSelect = model::applyVariant,
        onDismiss = model::dismissVariantPicker,
    )
}

/**
 * Reads State.value at call time. Inside a composable this subscribes the caller to later state
 * changes.
 */
private fun readUiState(state: State<LongformArticleEntryUiState>): LongformArticleEntryUiState = state.value

/**
 * Non-dismissable progress body. It shows whatever progress notice the model currently holds.
 */
@Composable
private fun progressOverlay(state: State<LongformArticleEntryUiState>) {
    LongformGenerationProgressOverlay(
        notice = readUiState(state).progressNotice,
    )
}

/**
 * Confirmation text built from the given cost and the current credit balance in state. The
 * resources come from the local context.
 */
@Composable
private fun creditConfirmText(
    cost: Int,
    state: State<LongformArticleEntryUiState>,
) { 
    Text(
        text = LongformArticleCopy.creditSpendConfirmMessage(
            res = LocalContext.current.resources,
            cost = cost,
            balance = readUiState(state).creditsRemaining,
        ),
    )
}

/**
 * Confirm button of the credit dialog. It lets the model go ahead with the pending spend.
 */
@Composable
private fun firstActionButton(model: LongformArticleEntryViewModel) {
    TextButton(
        onClick = model::confirmCreditSpend,
        content = {
            Text(
                text = stringResource(R.string.social_image_studio_longform_action_continue),
            )
        }, 
    )
}

/**
 * Cancel button of the credit dialog. It leaves the spend unconfirmed, the same as dismissing the
 * dialog.
 */
@Composable
private fun secondActionButton(model: LongformArticleEntryViewModel) {
    TextButton(
        onClick = model::dismissCreditSpendConfirm,
        content = { 
            Text(stringResource(R.string.common_cancel))
        }, 
    )
}

private fun doNothing() { }

/**
 * Stateless screen. Everything shown comes from state, and every action goes out through a
 * callback. The only local state is the snackbar host and the focus manager handed to text fields.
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
    val snackbarHostState = remember { SnackbarHostState() }
    val focusManager = LocalFocusManager.current
    val resources = LocalContext.current.resources
    // Shows each new toast notice once as a snackbar.
    LaunchedEffect(state.toastNotice) {
        // The effect is keyed on toastNotice. A new notice shows one snackbar, while re-sending an
        // equal notice does not restart the effect. A null notice shows nothing.
        state.toastNotice?.let { notice ->
            snackbarHostState.showSnackbar(notice.resolve(resources))
        }
    }
    // Generation needs at least one record and no running job. The same flag sets whether Generate
    // is enabled and what it shows.
    val hasEnoughMaterial = !state.isRunning && state.records.isNotEmpty()

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.social_publish_longform_article_title)) },
                navigationIcon = {
                    TextButton(onClick = onDismiss, enabled = !state.isRunning) {
                        Text(stringResource(R.string.common_cancel))
                    }
                },
                actions = {
                    if (state.appliedVariant != null) {
                        // Once a variant is applied, the trailing action becomes Done, which
                        // closes through onDismiss. Unlike Cancel, it is not disabled while
                        // running.
                        TextButton(onClick = onDismiss) {
                            Text(stringResource(R.string.social_publish_longform_done))
                        }
                    } else {
                        // Disabled when there are no records or a job is running.
                        // trailingButtonContent then shows the disabled label instead of the
                        // generate text.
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
 * Both branches emit a single label into the button's row. The disabled branch uses the shared
 * action label with enabled set to false.
 */
@Composable
private fun RowScope.trailingButtonContent(hasEnoughMaterial: Boolean) =
    if (hasEnoughMaterial) Text(stringResource(R.string.social_publish_longform_generate))
    else LongformArticleEntryActionLabel(enabled = false)

/**
 * Photo count shown alone in a grouped row with no divider.
 */
@Composable
internal fun ColumnScope.PhotoCountSection(state: LongformArticleEntryUiState) {
    LongformGroupedRow(showDivider = false) {
        PhotoCountRow(state = state)
    }
}

/**
 * Topic input in its own grouped row. The focus manager lets the IME Done action drop focus.
 */
@Composable
internal fun ColumnScope.TopicSection(
    state: LongformArticleEntryUiState,
    onTopicChange: (String) -> Unit,
    manager: androidx.compose.ui.focus.FocusManager,
) {
    LongformGroupedRow(showDivider = false) {
        TopicRow(
            state = state,
            onTopicChange = onTopicChange,
            manager = manager,
        )
    }
}

/**
 * Style picker with a footer hint. The footer shows even when the picker is disabled.
 */
@Composable
internal fun ColumnScope.StyleSection(
    state: LongformArticleEntryUiState,
    onStyleSelected: (LongformArticleStyle) -> Unit,
) {
    val styleLabel = stringResource(LongformArticleCopy.sectionArticleStyleRes())
    val styleValue = stringResource(LongformArticleCopy.styleRes(state.articleStyle))
    // With article grouping on, the style is locked. The row stays visible but its menu will not
    // open.
    val styleEnabled = !state.hasArticleGrouping
    LongformFormMenuRow(
        label = styleLabel,
        value = styleValue,
        placeholder = "",
        isPicker = true,
        enabled = styleEnabled,
        options = LongformArticleStyle.entries.map { style ->
            style.rawValue to stringResource(LongformArticleCopy.styleRes(style))
        },
        // Menu options are keyed by raw value; unknown values are ignored.
        onSelect = { raw -> LongformArticleStyle.fromRaw(raw)?.let(onStyleSelected) },
    )
    // The footer hint is shown in every case, grouped or not.
    LongformGroupedHintRow(
        text = stringResource(LongformArticleCopy.articleStyleFooterRes()),
    )
}

/**
 * Length picker plus an optional billing hint. Both depend on whether a billing estimate has
 * loaded and whether grouping is on.
 */
@Composable
internal fun ColumnScope.LengthSection(
    state: LongformArticleEntryUiState,
    onLengthSelected: (Int) -> Unit,
) {
    val lengthLabel = stringResource(LongformArticleCopy.sectionLengthRes())
    val context = androidx.compose.ui.platform.LocalContext.current
    // The displayed length is formatted from the current target, even if it is not one of the
    // presets.
    val lengthValue = LongformArticleCopy.targetLength(
        context.resources,
        state.targetTextLength,
    )
    // The menu opens only once a billing estimate exists and grouping is off. Until then the row
    // shows its value in the tertiary colour without chevrons.
    val lengthEnabled = state.billingEstimate != null && !state.hasArticleGrouping
    // Here isPicker carries the gating while enabled is always true. LongformFormMenuRow opens the
    // menu only when both are true. Options are keyed by each preset's decimal text, which
    // onSelect parses back to an Int, dropping null or non-numeric keys.
    LongformFormMenuRow(
        label = lengthLabel,
        value = lengthValue,
        placeholder = "",
        isPicker = lengthEnabled,
        enabled = true,
        options = LongformArticleSpec.TARGET_LENGTH_PRESETS.map { preset ->
            preset.toString() to LongformArticleCopy.targetLength(context.resources, preset)
        },
        onSelect = { raw -> raw?.toIntOrNull()?.let(onLengthSelected) },
    )
    // The credit summary needs both conditions. With grouping on, or before an estimate loads, no
    // hint row is drawn.
    if (!state.hasArticleGrouping) {
        state.billingEstimate?.let { estimate ->
            LongformGroupedHintRow(
                text = LongformArticleCopy.jobBillingSummary(
                    context.resources,
                    estimate.totalCredits,
                ),
            )
        }
    }
}

/**
 * Shows the number of records in state, formatted by the copy helper.
 */
@Composable
private fun RowScope.PhotoCountRow(
    state: LongformArticleEntryUiState,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    Text(
        text = LongformArticleCopy.photoCount(context.resources, state.records.size),
        style = MaterialTheme.typography.bodyMedium,
        color = SysaTraColors.textSecondary,
    )
}

/**
 * Single-line topic field. Each keystroke goes to onTopicChange, and IME Done clears focus.
 */
@Composable
private fun RowScope.TopicRow(
    state: LongformArticleEntryUiState,
    onTopicChange: (String) -> Unit,
    manager: androidx.compose.ui.focus.FocusManager,
) {
    LongformInlineTextField(
        value = state.topic,
        onValueChange = onTopicChange,
        hint = stringResource(LongformArticleCopy.topicPlaceholderRes()),
        onImeDone = { manager.clearFocus() },
        modifier = Modifier.fillMaxWidth(),
    )
}

// Supplementary key-fact field rows, followed by a note when fields were auto-filled.
@Composable
internal fun ColumnScope.LongformSupplementaryFields(
    fields: List<KeyFactFieldSpec>,
    state: LongformArticleEntryUiState,
    onValueChange: (String, String) -> Unit,
    onFieldAction: (String) -> Unit,
    focusManager: androidx.compose.ui.focus.FocusManager,
) {
    // A value is looked up by spec id, and the first match wins if ids repeat. A field with no
    // stored value shows as empty.
    fields.forEachIndexed { index, spec ->
        val value = state.supplementaryValues.firstOrNull { it.id == spec.id }?.value.orEmpty()
        // The last field drops its divider unless the auto-fill note follows. With 3 fields and
        // autoFillCount 0, only indices 0 and 1 get dividers. With autoFillCount 2, all three do.
        val showDividerAfter = index != fields.lastIndex || state.autoFillCount > 0
        SupplementaryFieldRow(
            spec = spec,
            value = value,
            isLast = !showDividerAfter,
            onValueChange = { onValueChange(spec.id, it) },
            onPoiClick = onFieldAction,
            onDone = { focusManager.clearFocus() },
        )
    }

    // The note reports how many fields were auto-filled. It is hidden at zero.
    if (state.autoFillCount > 0) {
        LongformGroupedRow(showDivider = false) {
            val context = LocalContext.current
            val filled = LongformArticleCopy.autoFillFilled(context.resources, state.autoFillCount)
            Text(
                text = filled,
                color = SysaTraColors.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Actions for an applied result: change variant, regenerate, copy markdown, segmented copy, open
 * web and copy compose URL. Each is a grouped row wired to a callback.
 */
@Composable
internal fun ColumnScope.LongformActionSection(
    state: LongformArticleEntryUiState,
    onChangeVariant: () -> Unit,
    onRegenerate: () -> Unit,
    onCopyMarkdown: () -> Unit,
    onOpenExternal: () -> Unit,
    onCopySegment: () -> Unit,
    onSecondaryAction: () -> Unit,
) {
    // Without an applied variant the section draws nothing.
    val appliedVariant = state.appliedVariant ?: return
    LongformGroupedRow(showDivider = true) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = appliedVariant.label,
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                text = appliedVariant.title,
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // Change variant is offered only when variants exist to choose from.
    if (state.variants.isNotEmpty()) {
        LongformGroupedActionRow(
            label = stringResource(LongformArticleCopy.changeVariantRes()),
            onClick = onChangeVariant,
        )
    }

    val context = LocalContext.current
    // Show the credit cost of regenerating on the regenerate row.
    val regeneratePriced = LongformArticleCopy.regeneratePriced(
        context.resources,
        LongformJobBillingSpec.regenerateTextCredits(state.targetTextLength),
    )
    LongformGroupedActionRow(regeneratePriced, onClick = onRegenerate)

    // The label switches to its copied form once the model has flagged the markdown as copied.
    val copyTitle = if (state.copiedMarkdown) {
        stringResource(LongformArticleCopy.copiedMarkdownRes())
    } else {
        stringResource(LongformArticleCopy.copyMarkdownRes())
    }
    LongformGroupedActionRow(copyTitle, onClick = onCopyMarkdown)

    // Segmented copy is offered only when the applied variant needs splitting.
    if (LongformArticleChunkSplitter.needsSegmentedCopy(appliedVariant.blocks)) {
        LongformGroupedRow(showDivider = true) {
            LongformSegmentCopyContent(onCopySegment = onCopySegment, state = state)
        }
    }

    // Both this row and the next call the same onOpenExternal callback, with different labels.
    LongformGroupedActionRow(
        label = stringResource(LongformArticleCopy.openWebWorkspaceRes()),
        onClick = onOpenExternal,
    )
    LongformGroupedActionRow(
        label = stringResource(LongformArticleCopy.openInSafariRes()),
        onClick = onOpenExternal,
    )
    // Last row of the section, so it has no divider.
    LongformGroupedRow(showDivider = false) {
        LongformComposeUrlContent(state = state, onOpenCompose = onSecondaryAction)
    }
}

// Composable content of the segment-copy row, the compose-URL row and the pick-variant
// section of the longform article entry screen.
@Composable
private fun LongformSegmentCopyContent(
    onCopySegment: () -> Unit,
    state: LongformArticleEntryUiState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = stringResource(LongformArticleCopy.segmentCopyStartRes()),
            color = SysaTraColors.primary,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
            modifier = Modifier.fillMaxWidth().clickable(onClick = onCopySegment),
        )
        // The hint is sized by the applied draft's image count, or 0 when no draft is applied.
        Text(
            text = LongformArticleCopy.segmentCopyRecommendHint(
                LocalContext.current.resources,
                state.appliedDraft?.imagePool.orEmpty().size,
            ),
            color = SysaTraColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Clickable compose-URL row. Its label flips once copiedComposeURL is set, and a fixed hint sits
 * below it.
 */
@Composable
private fun LongformComposeUrlContent(
    state: LongformArticleEntryUiState,
    onOpenCompose: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = stringResource(
                if (state.copiedComposeURL) {
                    LongformArticleCopy.copiedComposeUrlRes()
                } else {
                    LongformArticleCopy.copyComposeUrlRes()
                },
            ),
            color = SysaTraColors.primary,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
            modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenCompose),
        )
        Text(
            text = stringResource(LongformArticleCopy.copyComposeUrlHintRes()),
            color = SysaTraColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Hint row followed by a full-width primary button that asks to pick a variant.
 */
@Composable
internal fun LongformPickVariantSection(
    onPickVariant: () -> Unit,
) {
    LongformGroupedHintRow(
        stringResource(LongformArticleCopy.pickVariantHintRes()),
    )

    // The icon is tinted white to sit on the primary button. A null contentDescription leaves the
    // label text as the only accessible name.
    LongformGroupedRow {
        SysaTraPrimaryButton(
            text = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.AutoAwesome,
                        contentDescription = null,
                        tint = Color.White,
                    )

                    Text(
                        text = stringResource(LongformArticleCopy.pickVariantRes()),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            },
            onClick = onPickVariant,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * One supplementary field row. Depending on the field spec it is a picker menu, a
 * point-of-interest row that reports a click, a multiline text field, or a single-line
 * inline text field; typed text is capped at the spec's maximum length.
 */
@Composable
private fun SupplementaryFieldRow(
    spec: KeyFactFieldSpec,
    value: String,
    isLast: Boolean,
    onValueChange: (String) -> Unit,
    onPoiClick: (String) -> Unit,
    onDone: () -> Unit
) {
    // Branch order sets the row type. A field with picker options becomes a menu even if it is
    // also a POI, multiline or number-pad field.
    val pickerOptions = LongformSupplementaryFieldSpec.pickerOptions(spec.id)
    // A picker menu shows the display name for the stored value. A null selection is stored as an
    // empty string.
    if (pickerOptions != null) {
        LongformFormMenuRow(
            label = spec.label,
            value = LongformSupplementaryFieldSpec.pickerDisplayName(spec.id, value),
            placeholder = spec.placeholder,
            isPicker = true,
            enabled = true,
            options = pickerOptions,
            onSelect = { onValueChange(it.orEmpty()) }
        )
    } else if (LongformSupplementaryFieldSpec.isPoiField(spec.id)) {
        // POI rows are not editable in place. A tap reports the field id so the caller can open a
        // place picker, and a blank value shows the placeholder in the tertiary colour.
        LongformGroupedRow(
            showDivider = !isLast,
            onClick = { onPoiClick(spec.id) }
        ) {
            LongformFieldLabel(spec.label)
            Spacer(Modifier.width(8.dp))
            Text(
                text = value.ifBlank { spec.placeholder },
                modifier = Modifier.weight(1f),
                color = if (value.isBlank()) {
                    SysaTraColors.textTertiary
                } else {
                    SysaTraColors.textPrimary
                },
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = SysaTraColors.textTertiary,
                modifier = Modifier.size(18.dp)
            )
        }
    } else if (LongformSupplementaryFieldSpec.isMultilineField(spec.id)) {
        // Multiline fields put the label above a start-aligned text area at least 88dp tall.
        LongformGroupedRow(showDivider = !isLast) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = spec.label,
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                // Text is cut to maxChars twice, by take here and by maxLength in the field, and
                // the second cut changes nothing. For example, 25 pasted characters with maxChars
                // 20 arrive as 20.
                LongformInlineTextField(
                    value = value,
                    onValueChange = { onValueChange(it.take(spec.maxChars)) },
                    hint = spec.placeholder,
                    alignEnd = false,
                    singleLine = false,
                    maxLength = spec.maxChars,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                        .heightIn(min = 88.dp)
                )
            }
        }
    } else {
        // Default single-line row: a fixed-width label, then an end-aligned field that takes the
        // remaining width through weight.
        LongformGroupedRow(showDivider = !isLast) {
            LongformFieldLabel(spec.label)
            Spacer(Modifier.width(8.dp))
            LongformInlineTextField(
                value = value,
                onValueChange = { onValueChange(it.take(spec.maxChars)) },
                hint = spec.placeholder,
                singleLine = true,
                // Number-pad fields get a numeric keyboard, all others the text keyboard.
                keyboardType = if (LongformSupplementaryFieldSpec.isNumberPadField(spec.id)) {
                    KeyboardType.Number
                } else {
                    KeyboardType.Text
                },
                maxLength = spec.maxChars,
                onImeDone = onDone,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Label and value row that can open a dropdown of (value, label) options. It opens only when both
 * isPicker and enabled are true. With isPicker false, the value is always tertiary and no chevrons
 * show.
 */
@Composable
private fun LongformFormMenuRow(
    label: String,
    value: String?,
    placeholder: String,
    isPicker: Boolean,
    enabled: Boolean,
    labelAbove: Boolean = true,
    options: List<Pair<String, String>>,
    showClear: Boolean = false,
    onSelect: (String?) -> Unit,
) {
    // Expanded state is remembered per row, so each menu opens and closes on its own.
    val expanded = remember { mutableStateOf(false) }
    // A null onClick leaves the row without a tap action when it is not an active picker.
    LongformGroupedRow(
        onClick = if (isPicker && enabled) ({ expanded.value = true }) else null,
    ) {
        if (labelAbove) {
            LongformFieldLabel(label)
            Spacer(Modifier.width(8.dp))
        } else {
            Text(
                text = label,
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
            )
            Spacer(Modifier.width(12.dp))
        }
        Spacer(Modifier.weight(1f))
        Box {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null or blank value shows the placeholder instead.
                val shown = if (value.isNullOrBlank()) placeholder else value
                // Primary colour only for a picker with a real value. A placeholder or a
                // non-picker row uses the tertiary colour.
                val valueColor = when {
                    !isPicker -> SysaTraColors.textTertiary
                    value.isNullOrBlank() -> SysaTraColors.textTertiary
                    else -> SysaTraColors.primary
                }
                Text(
                    text = shown,
                    color = valueColor,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Chevrons follow isPicker only, not enabled, so a disabled picker such as the
                // locked style row still shows them.
                if (isPicker) {
                    LongformPickerChevrons()
                }
            }
            // The menu sits in the same Box as the value text, so it anchors under the value.
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                LongformFormMenuRowDropdownContent(
                    allowClear = showClear,
                    onPick = onSelect,
                    displayOptions = options,
                    clearLabel = placeholder,
                    expanded = expanded,
                )
            }
        }
    }
}

// Menu entries: an optional entry that clears the value, then one entry per
// (value, label) option. Picking any entry closes the menu first.
@Composable
private fun ColumnScope.LongformFormMenuRowDropdownContent(
    allowClear: Boolean,
    onPick: (String) -> Unit,
    displayOptions: List<Pair<String, String>>,
    clearLabel: String,
    expanded: MutableState<Boolean>,
) {
    // The clear entry is labelled with the placeholder and reports an empty string through onPick.
    if (allowClear) {
        DropdownMenuItem(
            text = { Text(clearLabel) },
            onClick = {
                expanded.value = false
                onPick("")
            },
        )
    }
    // Options are listed in the given order. Each reports its value, not its label.
    displayOptions.forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                expanded.value = false
                onPick(value)
            },
        )
    }
}

/**
 * The fixed 80dp width lines up values across rows that use this label.
 */
@Composable
private fun LongformFieldLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.width(80.dp),
        color = SysaTraColors.textPrimary,
        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
    )
}

/**
 * Small stacked up and down arrows in the primary colour that mark a row as a picker.
 */
@Composable
private fun LongformPickerChevrons() {
    Column(
        modifier = Modifier.padding(start = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowUp,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = SysaTraColors.primary,
        )
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = SysaTraColors.primary,
        )
    }
}

// Borderless text field that shows the hint while empty and cuts input to maxLength.
@Composable
private fun LongformInlineTextField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    alignEnd: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    maxLength: Int = Int.MAX_VALUE,
    onImeDone: (() -> Unit)? = null,
) {
    // alignEnd sets both the typed text and the hint alignment, so the hint sits where the text
    // will appear.
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = SysaTraColors.textPrimary,
        textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
        fontSize = 15.sp,
    )
    // Longer input is cut to maxLength before onValueChange, for example 12 typed characters with
    // maxLength 10 pass on 10. With the default Int.MAX_VALUE nothing is cut. Single-line fields
    // get an IME Done action that calls onImeDone if one is given, and multiline fields keep the
    // default action.
    BasicTextField(
        value = value,
        onValueChange = { raw -> onValueChange(if (raw.length > maxLength) raw.take(maxLength) else raw) },
        modifier = modifier,
        textStyle = textStyle,
        singleLine = singleLine,
        cursorBrush = SolidColor(SysaTraColors.primary),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = if (singleLine) ImeAction.Done else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions(onDone = { onImeDone?.invoke() }),
        decorationBox = { inner ->
            Box(contentAlignment = if (alignEnd) Alignment.CenterEnd else Alignment.TopStart) {
                // The hint shows only while the value is empty. A value of only spaces hides it.
                // The hint is drawn before the inner field, so the cursor sits on top of it.
                if (value.isEmpty()) {
                    Text(
                        text = hint,
                        color = SysaTraColors.textTertiary,
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                        textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                inner()
            }
        },
    )
}
