package com.sysatra.feature.socialpublish.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.delivery.SocialDeliverOutcome
import com.sysatra.feature.socialpublish.domain.ArticleDraftGenre
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.LongformArticleSpec
import com.sysatra.feature.socialpublish.domain.ShopCard
import com.sysatra.feature.socialpublish.domain.SocialDraftSupplementSearchTarget
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec
import com.sysatra.feature.socialpublish.memoir.ui.MemoirPhotoPickerSheet
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumePayload
import com.sysatra.feature.socialpublish.service.LongformDraftResumeContext
import com.sysatra.feature.socialpublish.service.LongformHistoryResumePayload
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var showPoiPicker by remember { mutableStateOf(false) }
    var showLongformEntry by remember { mutableStateOf(false) }
    var showLongformResume by remember { mutableStateOf(false) }
    var longformCreditSpendConfirm by remember { mutableStateOf(false) }
    var showLongformGroupingAutoDismiss by remember { mutableStateOf(false) }
    var showManualSearch by remember { mutableStateOf(false) }
    var showStyleLearning by remember { mutableStateOf(false) }
    val draftUiState by draftViewModel.uiState.collectAsStateWithLifecycle()

    val poiAnchor = viewModel.poiAnchorCoordinates()
    val anchorLat = poiAnchor.first
    val anchorLng = poiAnchor.second

    val refs = state.orderedRefs
    // With no credit count for this number of photos, zero is used.
    val longformCreditsNeeded = LongformArticleSpec.bundleCredits(refs.size) ?: 0

    // The flag is consumed before the dialog opens, so one request opens the entry once.
    LaunchedEffect(draftUiState.pendingOpenLongformEntry) {
        if (draftUiState.pendingOpenLongformEntry) {
            draftViewModel.consumeOpenLongformEntry()
            showLongformEntry = true
        }
    }

    // Re-runs whenever any launch input changes. Both view models are reset first, then at most
    // one source is applied: longformResume wins over resumePayload, which wins over mediaIds.
    // History batches are restored and the view models wired in every case, even when all three
    // inputs are null.
    LaunchedEffect(mediaIds, resumePayload, longformResume, initialPlatform, preserveUserSelection) {
        // A resumed caption's platform overrides initialPlatform for the reset.
        val resolvedPlatform = resumePayload?.platform ?: initialPlatform
        draftViewModel.resetForNewSession(resolvedPlatform)
        viewModel.resetForNewSession()
        if (longformResume != null) {
            viewModel.prepareFromLongformResume(longformResume)
            // A blank saved title falls back to the title from the history list item.
            val title = longformResume.loadedDraft.title.trim().ifEmpty { longformResume.listItem.title }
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
            // A null or blank saved caption leaves the body as it is after the reset.
            resumePayload.finalCaptionText?.trim()?.takeIf { it.isNotEmpty() }?.let { draftViewModel.setBody(it) }
        } else if (mediaIds != null) {
            viewModel.prepareInternal(mediaIds, initialPlatform, preserveUserSelection)
        }
        viewModel.restoreCaptionHistoryBatches(draftViewModel)
        viewModel.wireDraftViewModel(draftViewModel)
    }

    // Billing context and wiring depend on the current photo order, so both are refreshed whenever
    // orderedRefs changes.
    LaunchedEffect(state.orderedRefs) {
        viewModel.syncBillingContext(draftViewModel)
        viewModel.wireDraftViewModel(draftViewModel)
    }

    val entryNotice = state.entryNotice
    val entryToastRes = state.entryToastRes
    val entryToastCount = state.entryToastCount
    // The keys are copied into locals so the effect restarts when any of them changes, but the
    // body reads state again to get the latest values. A notice wins over the toast resource, and
    // with neither the effect returns without clearing anything.
    LaunchedEffect(entryNotice, entryToastRes, entryToastCount) {
        // A notice that resolves to nothing falls back to the toast resource.
        val message = state.entryNotice?.resolve(context.resources)
            ?: state.entryToastRes?.let { res ->
                val count = state.entryToastCount
                if (count != null) {
                    context.getString(res, count)
                } else {
                    context.getString(res)
                }
            }
            ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar goes away, so the toast is cleared only after
        // it was shown; if a key changes first, this run is cancelled and the clear is skipped.
        snackbarHostState.showSnackbar(message)
        viewModel.clearEntryToast()
    }

    // With no records left and a notice or toast pending, the route closes itself. The effect sits
    // inside the condition, so it runs once each time the condition turns true.
    if (state.records.isEmpty() && (state.entryNotice != null || state.entryToastRes != null)) {
        LaunchedEffect(Unit) {
            onDismiss()
        }
    }

    // The draft is saved before dismissal; back and the preview's close action both go through
    // here.
    val closeEntry: () -> Unit = {
        viewModel.saveDraftOnExit(draftViewModel)
        onDismiss()
    }

    // While generating, this handler is disabled and back is not intercepted here, so the draft is
    // not saved through this path.
    BackHandler(enabled = !draftUiState.isGenerating) {
        closeEntry()
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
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
                    onOpenXhs = {
                        viewModel.dismissChecklist()
                        copyDeliverAndOpenApp(outcome, context, scope, snackbarHostState)
                    },
                    onDismiss = { viewModel.dismissChecklist() },
                )
            }
        }
        if (state.showProductRecognitionReview) {
            ProductRecognitionReviewSheet(
                results = state.productRecognitionResults,
                products = state.productRecognitionProducts,
                imageUriForRef = viewModel::imageUriForRef,
                onDismiss = viewModel::dismissProductRecognitionReview,
                onApply = viewModel::applyProductRecognitionSession,
                onAdjustPhotos = { bindings ->
                    viewModel.applyProductRecognitionSession(bindings)
                    draftViewModel.exitCaptionMode()
                },
            )
        }
        if (showPoiPicker) {
            DraftPOIPickerSheet(
                anchorLat = anchorLat,
                anchorLng = anchorLng,
                photoCount = state.orderedRefs.size,
                onSearch = { query -> viewModel.searchPOIs(query) },
                onSearchNearby = { viewModel.searchNearbyPOIs() },
                onSelect = { poi ->
                    showPoiPicker = false
                    viewModel.applyDraftPOI(poi)
                },
                onDismiss = { showPoiPicker = false },
            )
        }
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
        if (showLongformEntry) {
            // Refs that do not parse as Long are dropped; with none left the dialog is not shown,
            // though showLongformEntry stays true.
            val longformRefs = state.orderedRefs.mapNotNull { it.toLongOrNull() }
            if (longformRefs.isNotEmpty()) {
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
        if (showLongformResume) {
            val preview = draftUiState.longformPreviewSnapshot
            // The token from the preview snapshot is preferred over the one from the history
            // resume.
            val draftToken = preview?.draftToken ?: viewModel.longformHistoryResume()?.listItem?.token
            if (!draftToken.isNullOrEmpty()) {
                // Without a history list item, one is built from the token: photo count comes from
                // the preview's image pool, or the current refs when there is no preview, and the
                // share path is "/p/" plus the token.
                val listItem = viewModel.longformHistoryResume()?.listItem
                    ?: ArticleDraftListItem(
                        draftToken,
                        preview?.title ?: "",
                        0L,
                        (preview?.imagePool ?: state.orderedRefs).size,
                        sharePath = "/p/$draftToken",
                        coverUrl = "",
                        summary = "",
                    )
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
                Dialog(
                    onDismissRequest = { showLongformResume = false },
                    properties = socialFullScreenDialogProperties(),
                ) {
                    LongformDraftResumeScreen(
                        draftToken = draftToken,
                        listItem = listItem,
                        resumeContext = resumeContext,
                        onBack = { showLongformResume = false },
                        onRegrouped = {
                            draftViewModel.activateDraftViewState()
                            showLongformResume = false
                        },
                    )
                }
            } else {
                // No draft token means nothing to resume, so the flow switches to the entry
                // dialog. The flags are changed in an effect, not during composition.
                LaunchedEffect(showLongformResume) {
                    showLongformResume = false
                    showLongformEntry = true
                }
            }
        }
        if (longformCreditSpendConfirm) {
            LongformCreditSpendConfirmDialog(
                credits = longformCreditsNeeded,
                creditsRemaining = draftUiState.creditsRemaining,
                onConfirm = {
                    longformCreditSpendConfirm = false
                    viewModel.startLongformAdvancedGrouping(draftViewModel)
                },
                onDismiss = { longformCreditSpendConfirm = false },
            )
        }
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
                            viewModel.dismissLongformGroupingPhase1Prompt()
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
        // The full-screen paywall is never shown from this screen; only the status sheet follows
        // state.
        CaptionCreditsPaywallDialogs(
            showStatusSheet = state.showGroupingPaywall,
            onDismissStatusSheet = viewModel::dismissGroupingPaywall,
            showFullScreenPaywall = false,
            onDismissFullScreen = {},
            viewModel::dismissGroupingPaywall,
        )
        // Cancelling the manual search returns to vision selection; only a confirmed place is
        // applied as the draft POI.
        if (showManualSearch) {
            Dialog(
                onDismissRequest = {
                    showManualSearch = false
                    viewModel.returnToVisionSelectionAfterCancel(draftViewModel)
                },
                properties = socialFullScreenDialogProperties(),
            ) {
                PlaceSearchScreen(
                    user = UserRole.UserC,
                    initialQuery = state.visionSearchPoiCandidateName,
                    initialAddress = state.manualSearchAnchorAddress,
                    initialCoordinate = state.placeSearchInitialCoordinate,
                    onBack = {
                        showManualSearch = false
                        viewModel.clearPlaceSearchInitialHints()
                        viewModel.returnToVisionSelectionAfterCancel(draftViewModel)
                    },
                    onNext = {},
                    showConfirmButton = false,
                    onConfirmPlace = { result ->
                        showManualSearch = false
                        viewModel.clearPlaceSearchInitialHints()
                        viewModel.applyDraftPOI(result.toSocialDraftSearchHit())
                    },
                )
            }
        }
        if (showStyleLearning) {
            Dialog(
                onDismissRequest = {
                    showStyleLearning = false
                    viewModel.refreshStyleLearningStatus()
                },
                properties = socialFullScreenDialogProperties(),
            ) {
                StyleLearningScreen(
                    onBack = {
                        showStyleLearning = false
                        viewModel.refreshStyleLearningStatus()
                    },
                )
            }
        }

        // Memoir drafts open the photo picker; other genres search for a supplement only when
        // onSearchTarget is given, otherwise the callback is null.
        val onOpenSupplement: (() -> Unit)? = if (state.draftGenre == ArticleDraftGenre.MEMOIR) {
            { viewModel.openMemoirPhotoPicker() }
        } else {
            onSearchTarget?.let { onTarget ->
                { onTarget(viewModel.supplementSearchTarget()) }
            }
        }
        // The memoir callbacks below are null for every other genre.
        val onReplenishMemoir: (() -> Unit)? = if (state.draftGenre == ArticleDraftGenre.MEMOIR) {
            { viewModel.replenishMemoirPhotos(draftViewModel.uiState.value.platform) }
        } else {
            null
        }
        val onMemoirChapterCountChange: ((Int) -> Unit)? = if (state.draftGenre == ArticleDraftGenre.MEMOIR) {
            { count -> viewModel.setMemoirChapterCount(count, draftViewModel) }
        } else {
            null
        }
        val onMemoirLengthChange: ((Int) -> Unit)? = if (state.draftGenre == ArticleDraftGenre.MEMOIR) {
            { index -> viewModel.setMemoirLengthIndex(index, draftViewModel, draftUiState.articleStyle) }
        } else {
            null
        }

        // Positional arguments in SocialDraftPreviewScreen's parameter order; omitted trailing ones keep defaults.
        SocialDraftPreviewScreen(
            draftViewModel,
            state.orderedRefs,
            viewModel::imageUriForRef,
            { viewModel.generateCaption(draftViewModel) },
            { viewModel.regenerateCaption(draftViewModel) },
            { viewModel.continueEditing(draftViewModel) },
            { platform -> viewModel.switchPlatform(draftViewModel, platform) },
            { platform, caption -> viewModel.deliver(context, platform, caption) },
            state.isDelivering,
            viewModel::cancelDeliver,
            closeEntry,
            { viewModel.requestVisionRecognition(draftViewModel) },
            viewModel::grantVisionConsent,
            { viewModel.pendingVisionRefs(draftViewModel) },
            { ref, text -> viewModel.updateVisionLabel(draftViewModel, ref, text) },
            draftViewModel::togglePendingVL,
            draftViewModel::hasVLCache,
            { ref -> viewModel.removeRef(ref, draftViewModel) },
            { ref -> viewModel.addRef(ref, draftViewModel) },
            onOpenSupplement,
            viewModel::remainingPhotoSlots,
            state.personaOptions,
            SocialDraftPersonaOption.optionId(state.selectedPersonaId),
            { personaId -> viewModel.selectPersona(personaId, draftViewModel) },
            { showManualSearch = true },
            viewModel::runProductRecognition,
            state.isRecognizingProducts,
            state.productRecognitionBanner,
            { card -> viewModel.selectShopCard(card, draftViewModel) },
            state.selectedProductNames,
            state.heroProductName,
            viewModel::toggleProduct,
            viewModel::toggleHero,
            { ref -> viewModel.togglePoolPin(ref, draftViewModel) },
            state.previewChannel,
            { channel -> viewModel.setPreviewChannel(channel, draftViewModel) },
            state.channelSuggestion,
            state.useWeatherInCopy,
            state.weatherLoadState,
            state.weatherSummary,
            viewModel::setUseWeatherInCopy,
            state.placeSectionItems,
            state.useMultiPlace,
            state.restaurantShopName,
            viewModel::setUseMultiPlace,
            viewModel::setRestaurantShopName,
            { showPoiPicker = true },
            viewModel::removePlace,
            state.previewChannel == DraftPreviewChannel.DIANPING,
            state.keyFactValuesById,
            state.keyFactTemplateId,
            viewModel::setKeyFact,
            null,
            null,
            state.collapsedGroups.values.flatten().toSet(),
            state.draftPoolPinnedRefs,
            null,
            state.canUndoPhotoPool,
            state.isRefiningPhotos,
            { viewModel.undoPhotoPool(draftViewModel) },
            { enabled -> viewModel.setPhotoRefining(enabled, draftViewModel) },
            { viewModel.refinePhotos(draftViewModel) },
            { viewModel.requestAdvancedGrouping(draftViewModel) },
            { viewModel.clearAdvancedGrouping(draftViewModel) },
            draftUiState.articleStyle,
            draftViewModel::setArticleStyle,
            state.draftGenre,
            state.memoirPhotoCap,
            state.memoirChapterCount,
            state.memoirLengthIndex,
            state.memoirCanReplenish,
            onReplenishMemoir,
            onMemoirChapterCountChange,
            onMemoirLengthChange,
            {
                // Order matters: an existing longform preview or history resume reopens it first;
                // a running grouping only shows the phase-1 prompt; advanced grouping enabled but
                // not yet computed, with photos present, asks to confirm the credit spend;
                // otherwise the entry dialog opens.
                when {
                    draftUiState.longformPreviewSnapshot != null || viewModel.longformHistoryResume() != null ->
                        showLongformResume = true
                    draftUiState.longformGroupingBusy -> showLongformGroupingAutoDismiss = true
                    draftUiState.hasAdvancedGrouping && draftUiState.advancedGrouping == null &&
                        state.orderedRefs.isNotEmpty() -> longformCreditSpendConfirm = true
                    else -> showLongformEntry = true
                }
            },
            { showLongformGroupingAutoDismiss = true },
            draftViewModel::addGroupingDay,
            draftViewModel::addGroupingPoi,
            draftViewModel::deleteGroupingPoi,
            draftViewModel::updateGroupingAnnotation,
            state.isNewDraft,
            openLongformEntryOnLaunch,
            state.styleLearningStatus,
            state.showStyleLearningPrompt,
            { showStyleLearning = true },
            viewModel::dismissStyleLearningPrompt,
        )
        // Drawn after the preview screen, so it sits on top of it in the Box; the snackbar host
        // comes last and stays above everything.
        if (draftUiState.longformGroupingBusy) {
            LongformGroupingProgressOverlay(
                groupingCredits = draftUiState.groupingDisplayCredits,
                creditsRemaining = draftUiState.creditsRemaining,
            )
        }

        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * Falls back to the distance only when it is positive, and to an empty string otherwise. Results
 * longer than 32 characters become 31 characters plus "…"; a 40-character address turns into 32
 * characters.
 */
private fun poiAddressText(poi: NearbyPOICandidate, context: android.content.Context): String {
    val raw = poi.readableAddress.ifBlank {
        poi.distanceMeters.takeIf { it > 0 }?.let {
            context.getString(R.string.social_draft_poi_distance_format, it)
        }.orEmpty()
    }
    return if (raw.length > 32) "${raw.take(31)}…" else raw
}

/**
 * An explicit latitude wins over a coordinate-typed location; any other location type gives null.
 */
private fun poiLatitudeForEntry(poi: NearbyPOICandidate): Double? =
    poi.latitude ?: (poi.location as? SearchLocation.Coordinate)?.latitude

private fun poiLongitudeForEntry(poi: NearbyPOICandidate): Double? =
    poi.longitude ?: (poi.location as? SearchLocation.Coordinate)?.longitude

/**
 * Does nothing when both address and name are blank. The POI detail page is tried only with a
 * non-blank id and both coordinates; if it cannot be opened, an address search is used instead.
 */
private fun openAddressInBaiduMap(context: android.content.Context, poi: NearbyPOICandidate) {
    val address = poi.readableAddress.ifBlank { poi.name }
    if (address.isBlank()) return
    poi.amapPoiId?.takeIf { it.isNotBlank() }?.let { id ->
        val latitude = poi.latitude
        val longitude = poi.longitude
        if (latitude != null && longitude != null) {
            if (BaiduMapLauncher.openAmapPoiDetailOrWebMap(context, id, latitude, longitude, address)) {
                return
            }
        }
    }
    BaiduMapLauncher.openAddressSearchOrWebMap(context, address)
}

private fun creationLimitMessage(context: android.content.Context, status: CreationLimitStatus): String {
    // Any unrecognised period is shown as this month.
    val period = when (status.period) {
        "day", "daily" -> context.getString(R.string.social_creation_limit_today)
        "month", "monthly" -> context.getString(R.string.social_creation_limit_this_month)
        else -> context.getString(R.string.social_creation_limit_this_month)
    }
    // Locale.US keeps the uppercasing independent of the device locale.
    val tier = status.userTier.uppercase(java.util.Locale.US)
    return when {
        // The quota message needs a positive limit; a null or zero limit shows remaining credits
        // only.
        status.limit != null && status.limit > 0 ->
            context.getString(
                R.string.social_creation_limit_quota_message,
                period,
                tier,
                status.used,
                status.limit,
                status.remaining,
            )
        else -> context.getString(
            R.string.social_creation_limit_credits_only,
            period,
            tier,
            status.remaining,
        )
    }
}

private fun copyDeliverAndOpenApp(
    outcome: SocialDeliverOutcome,
    context: android.content.Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The whole asset is read into memory; both streams are closed by use. A missing asset throws
    // before anything reaches the clipboard.
    val jpegRes = context.assets.open(outcome.jpegAssetPath).use { input ->
        ByteArrayOutputStream().use { output ->
            input.copyTo(output)
            output.toByteArray()
        }
    }
    // The clipboard is filled before the app launch is attempted, so the content is ready when the
    // other app opens.
    copyDeliverAssets(context, clipboard, outcome, jpegRes)
    scope.launch {
        // Either way the clipboard already holds the content; only the snackbar text differs.
        if (XhsDeepLink.tryOpenXhs(context)) {
            snackbarHostState.showSnackbar(context.getString(R.string.social_deliver_clipboard_opened))
        } else {
            snackbarHostState.showSnackbar(context.getString(R.string.social_deliver_clipboard_xhs_manual))
        }
    }
}

private fun copyDeliverAssets(
    context: android.content.Context,
    clipboard: ClipboardManager,
    outcome: SocialDeliverOutcome,
    jpegBytes: ByteArray,
) {
    when {
        outcome.caption is SocialDeliverCaption.Longform -> {
            // Longform delivery puts the JPEG on the clipboard as a content URI. Any failure,
            // including a FileProvider authority or path that is not configured, falls back to the
            // plain-text caption.
            runCatching {
                val cacheDir = File(context.cacheDir, "social_deliver").apply { mkdirs() }
                // The millisecond timestamp gives each delivery its own file in the cache
                // directory.
                val out = File(cacheDir, "deliver_${System.currentTimeMillis()}.jpg")
                out.writeBytes(jpegBytes)
                val uri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    out,
                )
                clipboard.setPrimaryClip(
                    ClipData.newUri(
                        context.contentResolver,
                        "sysatra_longform",
                        uri,
                    ),
                )
            }.onFailure {
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("sysatra_longform", outcome.clipboardPlainText()),
                )
            }
        }
        outcome.caption is SocialDeliverCaption.Xiaohongshu -> {
            val xhs = outcome.caption
            // Layout is the title line, then all topics joined with no separator, then the body.
            // For title "T", topics ["a", "b"] and body "B", the text is the title marker + "T",
            // "\n", "#a#b", "\n", the body marker + "B".
            val manual = buildString {
                append("【标题】")
                append(xhs.title)
                append("\n")
                xhs.topics.forEach { topic ->
                    append("#")
                    append(topic)
                }
                append("\n【正文】")
                append(xhs.body)
            }
            clipboard.setPrimaryClip(
                ClipData.newPlainText("sysatra_deliver", manual),
            )
        }
        else -> {
            clipboard.setPrimaryClip(
                ClipData.newPlainText("sysatra_deliver", outcome.clipboardPlainText()),
            )
        }
    }
}

/**
 * Description sentences win over the status text. Highlights are added only when there are no
 * sentences and the status is blank. With nothing collected, the generic description string is
 * used, so the list is never empty.
 */
private fun shopCardDescriptionLines(
    card: ShopCard,
    highlights: List<String>,
    context: android.content.Context,
): List<String> = buildList {
    if (card.descriptionSentences.isEmpty()) {
        card.descriptionStatus.takeIf { it.isNotBlank() }?.let { add(it) }
    } else {
        addAll(card.descriptionSentences)
    }
    if (card.descriptionSentences.isEmpty() && highlights.isNotEmpty() &&
        card.descriptionStatus.isBlank()
    ) {
        addAll(highlights)
    }
    if (isEmpty()) {
        add(context.getString(R.string.social_draft_shop_description))
    }
}

/**
 * Uses the same "local:" prefix as RemoteSharePhoto.stableRef, so an asset id gives the same ref
 * from either type.
 */
val com.sysatra.core.database.LocalAssetEntity.stableRef: String get() = "local:$serverAssetId"

val com.sysatra.core.model.RemoteSharePhoto.stableRef: String
    get() = when {
        // Photos without an asset id keep their own ref unchanged.
        assetId != null -> "local:$assetId"
        else -> ref
    }

/**
 * Missing or non-positive dimensions give null. A 4000 x 3000 photo gives about 1.333; the
 * finiteness check is a final guard on the division.
 */
private fun com.sysatra.core.model.RemoteSharePhoto.shareFrameAspectRatio(): Float? {
    val w = imageWidth?.takeIf { it > 0 } ?: return null
    val h = imageHeight?.takeIf { it > 0 } ?: return null
    val ratio = w.toFloat() / h.toFloat()
    return ratio.takeIf { it.isFinite() }
}
