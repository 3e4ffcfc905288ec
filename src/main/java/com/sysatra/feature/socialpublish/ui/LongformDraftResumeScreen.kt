package com.sysatra.feature.socialpublish.ui

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.ArticleDraftLifecycle
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformJobBillingSpec
import com.sysatra.feature.socialpublish.service.LongformDraftResumeContext

@Composable
fun LongformDraftResumeScreen(
    draftToken: String,
    onNavigateBack: () -> Unit,
    listItem: ArticleDraftListItem? = null,
    resumeContext: LongformDraftResumeContext? = null,
    onDraftLoaded: (ArticleDraftResponse) -> Unit = {},
    viewModel: LongformDraftResumeViewModel = hiltViewModel(),
) {
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // These flags survive recomposition but, being remember rather than rememberSaveable, reset on
    // configuration change.
    val publishDialogOpen = remember { mutableStateOf(false) }
    val publishSheetOpen = remember { mutableStateOf(false) }
    val extraSheetOpen = remember { mutableStateOf(false) }
    val extraDialogOpen = remember { mutableStateOf(false) }

    val item = uiState.item
    val loaded = uiState.loadedDraft

    // True while the draft, taken from the loaded response or else the list item, is unpublished.
    val isDraftLifecycle = !uiState.markedPublished &&
        (loaded?.lifecycle ?: item?.lifecycle) == ArticleDraftLifecycle.DRAFT.rawValue

    // Image count prefers the resume context's ordered refs, then the list item's count, and is 0
    // when neither is present.
    val persistedImageCount = resumeContext?.orderedRefs?.size ?: item?.imageCount ?: 0

    val loadedImagePool = loaded?.imagePool.orEmpty()
    val publishAttachments = resumeContext?.orderedRefs.orEmpty()
    val publishRecords = resumeContext?.records.orEmpty()

    // Keyed on all three collections, so the same lambda is reused across recompositions until one
    // of them changes.
    val imageUriForRef = remember(loadedImagePool, publishAttachments, publishRecords) {
        { ref: String -> resolveImageUri(loadedImagePool, publishAttachments, publishRecords, ref) }
    }

    // Rebinds only when draftToken changes; a new listItem or resumeContext with the same token
    // does not trigger another bind.
    LaunchedEffect(draftToken) {
        viewModel.bind(draftToken, listItem, resumeContext)
    }

    CaptionCreditsPaywallDialogs(
        uiState.showCaptionPaywall,
        { viewModel.dismissPaywall() },
        false,
        {},
        { viewModel.dismissPaywall() },
    )

    // A true flag alone is not enough: the sheet stays hidden until a draft has loaded.
    if (publishSheetOpen.value && loaded != null) {
        LongformSegmentCopySheet(
            loaded.title,
            loaded.blocks,
            loaded.imagePool,
            loaded.targetPreset,
            { publishSheetOpen.value = false },
            loaded,
            viewModel::markPublishedAfterCopy,
            imageUriForRef,
        )
    }

    if (publishDialogOpen.value && loaded != null) {
        Dialog(
            onDismissRequest = { publishDialogOpen.value = false },
            properties = socialFullScreenDialogProperties(),
        ) {
            publishDialogContent(loaded, imageUriForRef, publishDialogOpen)
        }
    }

    if (uiState.showForkVariantPicker && uiState.forkPendingDraft != null) {
        Dialog(
            onDismissRequest = { viewModel.dismissForkVariantPicker() },
            properties = socialFullScreenDialogProperties(),
        ) {
            forkVariantPickerContent(viewModel, context, imageUriForRef, uiState)
        }
    }
    // The picker stays closed while the cached variant list is empty, even if showVariantPicker is
    // set.
    if (uiState.showVariantPicker &&
        loaded != null &&
        uiState.cachedVariants.isNotEmpty()
    ) {
        Dialog(
            onDismissRequest = { viewModel.dismissVariantPicker() },
            properties = socialFullScreenDialogProperties(),
        ) {
            variantPickerContent(loaded, viewModel, onDraftLoaded, imageUriForRef, uiState)
        }
    }

    Scaffold(
        topBar = {
            resumeTopBarContent(onNavigateBack)
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        scaffoldBodyContent(
            isDraftLifecycle,
            item,
            persistedImageCount,
            uiState,
            loaded,
            context,
            viewModel,
            publishDialogOpen,
            publishSheetOpen,
            extraSheetOpen,
            extraDialogOpen,
            padding,
        )
    }

    // Without a quoted cost, the amount is derived from the draft's target length, falling back to
    // 1500 when no draft is loaded.
    if (uiState.showCreditSpendConfirm) {
        LongformCreditSpendConfirmDialog(
            uiState.regenerateCredits
                ?: LongformJobBillingSpec.regenerateTextCredits(
                    uiState.loadedDraft?.targetTextLength ?: 1500,
                ),
            uiState.initialCreditsRemaining,
            { viewModel.confirmRegenerate() },
            { viewModel.dismissCreditSpendConfirm() },
        )
    }

    // Declared after the Scaffold so it is drawn on top of the screen body.
    if (uiState.isRegenerating) {
        LongformGenerationProgressOverlay(uiState.progressNotice)
    }
}
