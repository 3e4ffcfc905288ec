/*
 * Hosts the social draft entry screen on top of two view models. One holds entry state: photos,
 * places, delivery and notices. The other holds the draft's generation UI state. Whenever the
 * route inputs change, both view models are reset and seeded from a longform resume, a caption
 * resume or a media ID list, in that priority, and then wired together. The preview screen is
 * always drawn, and each dialog or sheet appears only while its local flag or state flag is set.
 * The back key and the close button both save the draft before leaving, and notices are shown once
 * through a snackbar and then cleared.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.ArticleDraftGenre
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.KeyFactSpec
import com.sysatra.feature.socialpublish.domain.LongformArticleSpec
import com.sysatra.feature.socialpublish.domain.ShopCard
import com.sysatra.feature.socialpublish.domain.SocialDraftSupplementSearchTarget
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec
import com.sysatra.feature.socialpublish.memoir.ui.MemoirPhotoPickerSheet
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumePayload
import com.sysatra.feature.socialpublish.service.LongformDraftResumeContext
import com.sysatra.feature.socialpublish.service.LongformHistoryResumePayload

/**
 * Route for the entry screen. Only one seeding input is used: longformResume first, then
 * resumePayload, then mediaIds. A resume payload's platform overrides initialPlatform. Both view
 * models default to Hilt instances, so a caller can pass its own.
 */
@Composable
fun SocialDraftEntryRoute(
    mediaIds: List<Long>? = null,
    resumePayload: CaptionPublishHistoryResumePayload? = null,
    longformResume: LongformHistoryResumePayload? = null,
    onDismiss: () -> Unit,
    onSearchTarget: ((SocialDraftSupplementSearchTarget) -> Unit)? = null,
    initialPlatform: SocialPlatform = SocialPlatform.XIAOHONGSHU,
    preserveUserSelection: Boolean = true,
    openLongformEntryOnLaunch: Boolean = false,
    viewModel: SocialDraftEntryViewModel = hiltViewModel(),
    draftViewModel: SocialDraftViewModel = hiltViewModel(),
) {
    // Entry state is collected with lifecycle awareness, so collection pauses while the lifecycle
    // is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The snackbar host state is remembered across recompositions, and it is shared by the notice
    // effect and the SnackbarHost at the bottom of the Box.
    val snackbarHostState = remember { SnackbarHostState() }
    // Each of these local flags opens one dialog or sheet in the Box below. They are held with
    // remember, not saved state, so they start false whenever this composable enters the
    // composition again.
    var showPoiPicker by remember { mutableStateOf(false) }
    var showLongformEntry by remember { mutableStateOf(false) }
    var showLongformResume by remember { mutableStateOf(false) }
    var longformCreditSpendConfirm by remember { mutableStateOf(false) }
    var showLongformGroupingAutoDismiss by remember { mutableStateOf(false) }
    var showStyleLearning by remember { mutableStateOf(false) }
    var showAddPhotos by remember { mutableStateOf(false) }
    var showVisionConsent by remember { mutableStateOf(false) }
    var showShopCardEditor by remember { mutableStateOf(false) }
    val draftUiState by draftViewModel.uiState.collectAsStateWithLifecycle()

    // The anchor is read on every recomposition. Its first value is the latitude and its second
    // the longitude, and both feed the POI picker.
    val poiAnchor = viewModel.poiAnchorCoordinates()
    val anchorLat = poiAnchor.first
    val anchorLng = poiAnchor.second

    val refs = state.orderedRefs
    // The longform grouping cost is derived from the photo count through bundleCredits. A null
    // result becomes 0, and that is the figure the credit spend dialog shows.
    val longformCreditsNeeded = LongformArticleSpec.bundleCredits(refs.size) ?: 0

    // This is a one-shot request raised by the draft view model. The flag is consumed before the
    // dialog opens, so the request is handled once. Consuming it flips the key to false, which
    // restarts this effect with nothing to do.
    LaunchedEffect(draftUiState.pendingOpenLongformEntry) {
        if (draftUiState.pendingOpenLongformEntry) {
            draftViewModel.consumeOpenLongformEntry()
            showLongformEntry = true
        }
    }

    // A change to any of these keys restarts session seeding. The draft view model is reset first
    // with the resolved platform, then the entry view model, then one input seeds them. History
    // batches are restored and wiring runs last, after both view models hold their new session.
    LaunchedEffect(mediaIds, resumePayload, longformResume, initialPlatform, preserveUserSelection) {
        // For example, a caption resume for DIANPING with initialPlatform XIAOHONGSHU resets the
        // draft to DIANPING.
        val resolvedPlatform = resumePayload?.platform ?: initialPlatform
        draftViewModel.resetForNewSession(resolvedPlatform)
        viewModel.resetForNewSession()
        // A longform resume wins even when resumePayload is also given, and mediaIds are used only
        // when neither resume exists. If all three are null, the view models are only reset,
        // restored and wired.
        if (longformResume != null) {
            viewModel.prepareFromLongformResume(longformResume)
            // The title is the loaded draft's title with spaces trimmed. If nothing is left after
            // trimming, as with "  ", the history list item's title is used instead.
            val title = longformResume.loadedDraft.title.trim().ifEmpty { longformResume.listItem.title }
            // Style, title (as the topic), target length and supplementary values go into the
            // longform form state. The preview snapshot is restored afterwards, so a later tap on
            // the longform button takes the resume path (see the first branch of onOpenLongform).
            draftViewModel.setArticleStyle(longformResume.articleStyle)
            draftViewModel.setLongformFormState(
                longformResume.articleStyle,
                title,
                longformResume.loadedDraft.targetTextLength,
                longformResume.supplementaryValues,
            )
            draftViewModel.setLongformPreviewSnapshot(longformResume.previewSnapshot)
        } else if (resumePayload != null) {
            viewModel.prepareFromResume(resumePayload)
            draftViewModel.switchPlatform(resumePayload.platform)
            // Only a trimmed caption with content replaces the body. A null or whitespace-only
            // caption leaves the freshly reset body as it is.
            resumePayload.finalCaptionText?.trim()?.takeIf { it.isNotEmpty() }?.let { draftViewModel.setBody(it) }
        } else if (mediaIds != null) {
            // preserveUserSelection is passed through unchanged, together with initialPlatform
            // rather than a resolved platform.
            viewModel.prepareInternal(mediaIds, initialPlatform, preserveUserSelection)
        }
        viewModel.restoreCaptionHistoryBatches(draftViewModel)
        viewModel.wireDraftViewModel(draftViewModel)
    }

    // This also runs on first composition. After that, every change to the ordered refs resyncs
    // billing and rewires the draft view model, so both follow the current photo set.
    LaunchedEffect(state.orderedRefs) {
        viewModel.syncBillingContext(draftViewModel)
        viewModel.wireDraftViewModel(draftViewModel)
    }

    // The keys are read as separate values so that a change to the notice, the toast resource or
    // the count restarts the effect. Inside the effect, state is read again for the current
    // values.
    val entryNotice = state.entryNotice
    val entryToastRes = state.entryToastRes
    val entryToastCount = state.entryToastCount
    LaunchedEffect(entryNotice, entryToastRes, entryToastCount) {
        // A notice that resolves to nothing falls back to the toast resource.
        val message = state.entryNotice?.resolve(context.resources)
            ?: state.entryToastRes?.let { res ->
                val count = state.entryToastCount
                // The count is passed as a format argument, so a count of 3 fills the resource's
                // placeholder. Without a count the resource is read plain.
                if (count != null) {
                    context.getString(res, count)
                } else {
                    context.getString(res)
                }
            }
            ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed, so the notice is cleared only
        // afterwards. If a key changes first, the effect is cancelled and clearEntryToast does not
        // run for that message.
        snackbarHostState.showSnackbar(message)
        viewModel.clearEntryToast()
    }

    // No records together with a pending notice or toast means there is nothing to draft, so the
    // screen dismisses itself. LaunchedEffect(Unit) fires once each time this branch enters the
    // composition.
    if (state.records.isEmpty() && (state.entryNotice != null || state.entryToastRes != null)) {
        LaunchedEffect(Unit) {
            onDismiss()
        }
    }

    // closeEntry is shared by the back handler and the preview's close button. saveDraftAndLeave
    // receives onDismiss and decides when to call it.
    val closeEntry: () -> Unit = {
        viewModel.saveDraftAndLeave(draftViewModel, onDismiss)
    }

    // While variants are generating the handler is disabled, so a back press passes to other
    // handlers instead of saving and leaving.
    BackHandler(enabled = !draftUiState.isGenerating) {
        closeEntry()
    }

    // Children are stacked in declaration order. The progress overlay and the SnackbarHost come
    // after the preview, so they draw above it. Dialogs and sheets open in their own windows.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Both the OK button and an outside dismiss clear the error, which removes the dialog. A
        // null error message falls back to a generic string.
        state.deliverError?.let { err ->
            AlertDialog(
                onDismissRequest = { viewModel.clearDeliverError() },
                confirmButton = {
                    TextButton(onClick = { viewModel.clearDeliverError() }) {
                        Text(stringResource(R.string.social_entry_ok))
                    }
                },
                title = { Text(stringResource(R.string.social_deliver_error_title)) },
                text = { Text(err.message ?: context.getString(R.string.social_deliver_error_unknown)) },
            )
        }
        // The checklist needs both a delivery outcome and the show flag. A DIANPING outcome gets
        // its own dialog with no open-app action. Other platforms dismiss the checklist first and
        // then open the target app.
        val showChecklistFromState = state.showDeliverChecklist
        state.deliverOutcome?.takeIf { showChecklistFromState }?.let { outcome ->
            val isDianping = outcome.platform == SocialPlatform.DIANPING
            if (isDianping) {
                SocialDianpingDeliveryChecklistDialog(
                    outcome = outcome,
                    onDismiss = { viewModel.dismissChecklist() },
                )
            } else {
                SocialDeliveryChecklistDialog(
                    outcome = outcome,
                    onOpenApp = {
                        viewModel.dismissChecklist()
                        viewModel.openTargetApp(outcome.platform, context)
                    },
                    onDismiss = { viewModel.dismissChecklist() },
                )
            }
        }
        // The review sheet has two confirm paths. A session confirmation only touches entry state,
        // while a backfill also receives the draft view model.
        if (state.showProductRecognitionReview) {
            ProductRecognitionReviewSheet(
                results = state.productRecognitionResults,
                products = state.productRecognitionProducts,
                imageUriForRef = viewModel::imageUriForRef,
                onDismiss = viewModel::dismissProductRecognitionReview,
                onConfirmSession = viewModel::applyProductRecognitionSession,
                onConfirmBackfill = { bindings ->
                    viewModel.applyProductRecognitionBackfill(bindings, draftViewModel)
                },
            )
        }
        // Choosing a POI closes the sheet before the place is confirmed. The number of ordered
        // refs is passed as affectedCount.
        if (showPoiPicker) {
            DraftPOIPickerSheet(
                latitude = anchorLat,
                longitude = anchorLng,
                affectedCount = state.orderedRefs.size,
                onSearch = { query -> viewModel.searchPOIs(query) },
                onFetchNearby = { viewModel.searchNearbyPOIs() },
                onSelect = { poi ->
                    showPoiPicker = false
                    viewModel.confirmPlaceFromPOI(poi)
                },
                onDismiss = { showPoiPicker = false },
            )
        }
        // The picker starts with the current refs selected. When state has no cap, the last entry
        // of PHOTO_TIER_CAPS is the maximum. The platform is read from uiState.value when confirm
        // is pressed, not from the value captured at composition.
        if (state.showMemoirPhotoPicker) {
            MemoirPhotoPickerSheet(
                selected = state.orderedRefs.toSet(),
                maxCount = state.memoirPhotoCap ?: MemoirGenerationSpec.PHOTO_TIER_CAPS.last(),
                candidates = state.memoirPickerCandidates,
                onConfirm = { selected ->
                    viewModel.applyMemoirPhotoPicker(selected, draftViewModel.uiState.value.platform)
                },
                onDismiss = { viewModel.dismissMemoirPhotoPicker() },
            )
        }
        // Refs are strings, and only those that parse as Long reach the dialog, so a ref like
        // "abc" is dropped. If none parse, no dialog is drawn.
        if (showLongformEntry) {
            val longformRefs = state.orderedRefs.mapNotNull { it.toLongOrNull() }
            if (longformRefs.isNotEmpty()) {
                // The place name falls back in this order: the primary place, a non-blank
                // restaurant shop name, the first place, and finally null. onPreviewReady stores
                // the snapshot and then persists a binding using form values from draftUiState as
                // of the last recomposition.
                LongformEntryDialog(
                    refs = longformRefs,
                    onDismiss = { showLongformEntry = false },
                    initialStyle = draftUiState.articleStyle,
                    initialTopic = draftUiState.longformTopic,
                    initialTargetTextLength = draftUiState.longformTargetTextLength,
                    creditsRemaining = draftUiState.creditsRemaining,
                    poiName = state.placeSectionItems.firstOrNull { it.isPrimary }?.name
                        ?: state.restaurantShopName.takeIf { it.isNotBlank() }
                        ?: state.placeSectionItems.firstOrNull()?.name,
                    useAdvancedGrouping = draftUiState.hasAdvancedGrouping,
                    longformSessionId = draftUiState.advancedGrouping?.let {
                        // A session ID is passed only when an advanced grouping exists; otherwise
                        // longformSessionId is null.
                        viewModel.sessionId()
                    },
                    initialValues = draftUiState.longformSupplementaryValues,
                    onSessionValuesChange = { style, topic, length, values ->
                        draftViewModel.setLongformFormState(
                            style = style,
                            topic = topic,
                            targetTextLength = length,
                            supplementaryValues = values,
                        )
                    },
                    onPreviewReady = { snapshot ->
                        draftViewModel.setLongformPreviewSnapshot(snapshot)
                        viewModel.persistLongformLocalBinding(
                            draftToken = snapshot.draftToken,
                            articleStyle = draftUiState.articleStyle,
                            topic = draftUiState.longformTopic,
                            targetTextLength = draftUiState.longformTargetTextLength,
                            supplementaryValues = draftUiState.longformSupplementaryValues,
                        )
                    },
                )
            }
        }
        // The draft token comes from the current preview snapshot first, then from the history
        // resume's list item. When neither yields a non-empty token, the branch at the bottom
        // switches to a fresh entry.
        if (showLongformResume) {
            val preview = draftUiState.longformPreviewSnapshot
            val draftToken = preview?.draftToken ?: viewModel.longformHistoryResume()?.listItem?.token
            if (!draftToken.isNullOrEmpty()) {
                // Without a history list item, one is built from the token: photo count comes from
                // the preview's image pool, or the current refs when there is no preview, and the
                // compose URL is "/p/" plus the token.
                val listItem = viewModel.longformHistoryResume()?.listItem
                    ?: ArticleDraftListItem(
                        draftToken,
                        preview?.title ?: "",
                        0uL,
                        (preview?.imagePool ?: state.orderedRefs).size,
                        composeURL = "/p/$draftToken",
                        expiresAtISO = "",
                        updatedAtISO = "",
                    )
                // The resume context carries the current refs and records. An empty topic falls
                // back to the preview title, and the preset defaults to "douban" when there is no
                // preview.
                val resumeContext = LongformDraftResumeContext(
                    state.orderedRefs,
                    state.records,
                    draftUiState.articleStyle,
                    draftUiState.longformTopic.ifEmpty { preview?.title ?: "" },
                    draftUiState.longformTargetTextLength,
                    preview?.preset ?: "douban",
                    draftUiState.advancedGrouping?.let { viewModel.sessionId() },
                    draftUiState.creditsRemaining,
                )
                // The resume screen opens full screen, and both an outside dismiss and its own
                // back navigation only clear the flag.
                Dialog(
                    onDismissRequest = { showLongformResume = false },
                    properties = socialFullScreenDialogProperties(),
                ) {
                    LongformDraftResumeScreen(
                        draftToken = draftToken,
                        listItem = listItem,
                        resumeContext = resumeContext,
                        onNavigateBack = { showLongformResume = false },
                    )
                }
            } else {
                // Keyed on the flag, this effect runs once. It closes the resume view and opens
                // the fresh longform entry, so a missing token degrades to starting a new article.
                LaunchedEffect(showLongformResume) {
                    showLongformResume = false
                    showLongformEntry = true
                }
            }
        }
        // This dialog is reached from the longform button and from regroup. It shows the cost
        // computed above against the remaining balance. Confirming closes it first and then starts
        // grouping extraction through the draft view model.
        if (longformCreditSpendConfirm) {
            LongformCreditSpendConfirmDialog(
                credits = longformCreditsNeeded,
                creditsRemaining = draftUiState.creditsRemaining,
                onConfirm = {
                    longformCreditSpendConfirm = false
                    viewModel.extractLongformGrouping(draftViewModel)
                },
                onDismiss = { longformCreditSpendConfirm = false },
            )
        }
        // This notice appears when the longform button is tapped while grouping is busy. Both of
        // its buttons only close it.
        if (showLongformGroupingAutoDismiss) {
            AlertDialog(
                onDismissRequest = { showLongformGroupingAutoDismiss = false },
                title = {
                    Text(stringResource(R.string.social_draft_longform_grouping_phase1_title))
                },
                text = {
                    Text(stringResource(R.string.social_draft_longform_grouping_phase1_body))
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showLongformGroupingAutoDismiss = false
                        },
                    ) {
                        Text(stringResource(R.string.social_xhs_checklist_done))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showLongformGroupingAutoDismiss = false }) {
                        Text(stringResource(R.string.social_common_cancel))
                    }
                },
            )
        }
        // The membership sheet is never shown from this screen; only the paywall alert follows
        // state.
        CaptionCreditsPaywallDialogs(
            showPaywallAlert = state.showGroupingPaywall,
            onDismissPaywallAlert = viewModel::dismissGroupingPaywall,
            showMembershipSheet = false,
            onDismissMembershipSheet = {},
            onPaywallCtaClick = viewModel::dismissGroupingPaywall,
        )
        // The platform is captured once here, so the slot count and the added photos both use the
        // same platform. Confirming closes the sheet before the photos are added.
        if (showAddPhotos) {
            val platform = draftUiState.platform
            SocialDraftAddPhotosSheet(
                loadCandidates = viewModel::addPhotoCandidates,
                remainingSlots = viewModel.remainingPhotoSlots(platform),
                onConfirm = { picked ->
                    showAddPhotos = false
                    viewModel.addPhotos(picked, platform)
                },
                onDismiss = { showAddPhotos = false },
            )
        }
        if (showShopCardEditor) {
            // The selected persona's first shop card, or a blank one.
            val persona = state.personaOptions.firstOrNull { it.id == SocialDraftPersonaOption.optionId(state.selectedPersonaId) }
            // The card is saved through the entry view model together with the draft view model,
            // after the sheet closes.
            OperatorShopCardEditorSheet(
                initial = persona?.shopCards?.firstOrNull() ?: ShopCard(),
                onDismiss = { showShopCardEditor = false },
                onConfirm = { card ->
                    showShopCardEditor = false
                    viewModel.saveShopCard(card, draftViewModel)
                },
            )
        }
        // This flag is set only from onGenerate, when needsVisionConsent reports that the pending
        // refs require consent.
        if (showVisionConsent) {
            // Photos that will be uploaded for recognition are counted before the user agrees.
            val uploads = viewModel.visionPreviewRefs(draftUiState.pendingVLRefs).size
            // Allow grants consent before starting generation, so generateVariants runs after
            // consent is recorded. Cancel closes the dialog without generating.
            AlertDialog(
                onDismissRequest = { showVisionConsent = false },
                title = { Text(stringResource(R.string.social_draft_vision_consent_title)) },
                text = { Text(stringResource(R.string.social_draft_vision_consent_body, uploads)) },
                confirmButton = {
                    TextButton(onClick = {
                        showVisionConsent = false
                        viewModel.grantVisionConsent()
                        draftViewModel.generateVariants()
                    }) { Text(stringResource(R.string.social_draft_vision_consent_allow)) }
                },
                dismissButton = {
                    TextButton(onClick = { showVisionConsent = false }) { Text(stringResource(R.string.social_common_cancel)) }
                },
            )
        }
        // Both an outside dismiss and Done refresh the style learning status after the library
        // screen closes.
        if (showStyleLearning) {
            Dialog(
                onDismissRequest = {
                    showStyleLearning = false
                    viewModel.refreshStyleLearningStatus()
                },
                properties = socialFullScreenDialogProperties(),
            ) {
                PublishMaterialLibraryScreen(
                    onDone = {
                        showStyleLearning = false
                        viewModel.refreshStyleLearningStatus()
                    },
                )
            }
        }

        // For the MEMOIR genre, the supplement action opens the memoir photo picker. For other
        // genres it forwards a timeline search target to the caller, or stays null when the caller
        // passed no onSearchTarget.
        val onOpenSupplement: (() -> Unit)? = if (state.draftGenre == ArticleDraftGenre.MEMOIR) {
            { viewModel.openMemoirPhotoPicker() }
        } else {
            onSearchTarget?.let { onTarget ->
                { onTarget(viewModel.requestTimelineSupplementSearch()) }
            }
        }
        // Replenishing is offered only for memoir drafts, and it reads the platform at the time of
        // the call.
        val onReplenishMemoir: (() -> Unit)? = if (state.draftGenre == ArticleDraftGenre.MEMOIR) {
            { viewModel.replenishMemoirPhotos(draftViewModel.uiState.value.platform) }
        } else {
            null
        }
        // Length selection is likewise memoir-only, and null for other genres.
        val onMemoirLengthChange: ((Int) -> Unit)? = if (state.draftGenre == ArticleDraftGenre.MEMOIR) {
            { index -> viewModel.selectMemoirLengthIndex(index) }
        } else {
            null
        }

        // Callbacks that take a platform mostly read draftViewModel.uiState.value when they are
        // called. The demote and copy actions use the draftUiState captured at the last
        // recomposition. Shop card editing is offered only when a persona is selected; otherwise
        // the lambda is null.
        SocialDraftPreviewScreen(
            draftViewModel = draftViewModel,
            orderedRefs = state.orderedRefs,
            imageUriForRef = viewModel::imageUriForRef,
            onDeliver = { platform, caption -> viewModel.deliver(platform, caption, context) },
            isDelivering = state.isDelivering,
            onCancelDeliver = viewModel::cancelDeliver,
            onClose = closeEntry,
            onMoveOrderedRef = { from, before ->
                viewModel.moveOrderedRef(from, before, draftViewModel.uiState.value.platform)
            },
            onRemovePhoto = { ref -> viewModel.removePhoto(ref, draftViewModel.uiState.value.platform) },
            onOpenSupplement = onOpenSupplement,
            personaOptions = state.personaOptions,
            selectedPersonaOptionId = SocialDraftPersonaOption.optionId(state.selectedPersonaId),
            onSelectPersona = { optionId -> viewModel.switchPersona(optionId, draftViewModel) },
            onRunProductRecognition = viewModel::runProductRecognition,
            isRecognizingProducts = state.isRecognizingProducts,
            selectedProductNames = state.selectedProductNames,
            onToggleProduct = viewModel::toggleProduct,
            previewChannel = state.previewChannel,
            onSelectChannel = { channel -> viewModel.switchChannel(channel, draftViewModel) },
            useWeatherInCopy = state.useWeatherInCopy,
            weatherSummary = state.weatherSummary,
            onUseWeatherInCopyChange = viewModel::setUseWeatherInCopy,
            placeSectionItems = state.placeSectionItems,
            useMultiPlace = state.useMultiPlace,
            restaurantShopName = state.restaurantShopName,
            onUseMultiPlaceChange = viewModel::setUseMultiPlace,
            onRestaurantShopNameChange = viewModel::setRestaurantShopName,
            onAddPlace = { showPoiPicker = true },
            onRemovePlace = viewModel::removePlace,
            canUndoPhotoPool = state.canUndoPhotoPool,
            isRefiningPhotos = state.isRefiningPhotos,
            onUndoPhotoPool = { viewModel.undoPhotoPoolEdit(draftViewModel) },
            onRefinePhotos = { viewModel.refinePhotos(draftViewModel) },
            memoirCanReplenish = state.memoirCanReplenish,
            onReplenishMemoir = onReplenishMemoir,
            memoirLengthIndex = state.memoirLengthIndex,
            onMemoirLengthChange = onMemoirLengthChange,
            onOpenLongform = {
                when {
                    // The branches are checked in order: an existing preview or history resume,
                    // then busy grouping, then required grouping not yet done with photos, then a
                    // fresh entry. For example, with no snapshot, not busy, hasAdvancedGrouping
                    // true, advancedGrouping null and 5 refs, the credit confirmation opens.
                    draftUiState.longformPreviewSnapshot != null || viewModel.longformHistoryResume() != null ->
                        showLongformResume = true
                    draftUiState.longformGroupingBusy -> showLongformGroupingAutoDismiss = true
                    draftUiState.hasAdvancedGrouping && draftUiState.advancedGrouping == null &&
                        state.orderedRefs.isNotEmpty() -> longformCreditSpendConfirm = true
                    else -> showLongformEntry = true
                }
            },
            styleLearningStatus = state.styleLearningStatus,
            showStyleLearningPrompt = state.showStyleLearningPrompt,
            onOpenStyleLearning = { showStyleLearning = true },
            onDismissStyleLearningPrompt = viewModel::dismissStyleLearningPrompt,
            onGenerate = {
                if (viewModel.needsVisionConsent(draftUiState.pendingVLRefs)) {
                    // Consent is checked against the pending refs first. If it is needed,
                    // generation waits for the consent dialog's Allow button.
                    showVisionConsent = true
                } else {
                    draftViewModel.generateVariants()
                }
            },
            onDemotePhoto = { ref -> viewModel.demoteToDraftPool(ref, draftUiState.platform) },
            onSortPhotosByTime = { ascending -> viewModel.sortPhotosByTime(ascending, draftViewModel) },
            onReorderPhotosByQuality = { viewModel.reorderPhotosByQuality(draftViewModel) },
            onAddPhotos = { showAddPhotos = true },
            onCopyTitle = { caption -> viewModel.copyTitle(caption, draftUiState.platform) },
            onCopyBody = { caption -> viewModel.copyBody(caption, draftUiState.platform) },
            onCopyHashtags = { caption -> viewModel.copyHashtags(caption.hashtags) },
            keyFactFields = KeyFactSpec.fields(state.keyFactTemplateId),
            keyFactValues = state.keyFactValuesById,
            onKeyFactChange = viewModel::setKeyFact,
            onEditShopCard = { showShopCardEditor = true }.takeIf { state.selectedPersonaId != null },
            heroProductName = state.heroProductName,
            onToggleHero = viewModel::toggleHero,
            onRegroupLongform = { longformCreditSpendConfirm = true },
        )
        // The overlay is drawn after the preview, so it covers it for as long as grouping is busy.
        if (draftUiState.longformGroupingBusy) {
            // The overlay shows the grouping cost, then the remaining balance.
            LongformGroupingProgressOverlay(
                draftUiState.groupingDisplayCredits,
                draftUiState.creditsRemaining,
            )
        }

        // The snackbar is the last child and is aligned to the bottom center, so it shows above
        // both the preview and the overlay.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
