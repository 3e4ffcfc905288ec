package com.sysatra.feature.socialpublish.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformJobBillingSpec

@androidx.compose.runtime.Composable
fun LongformArticleEntryRoute(
    mediaIds: List<Long>,
    onDismiss: () -> Unit,
    initialArticleStyle: LongformArticleStyle? = LongformArticleStyle.OTHER,
    initialTopic: String? = "",
    initialTargetTextLength: Int = 1500,
    initialCreditsRemaining: Int = 0,
    initialPlaceName: String? = null,
    hasArticleGrouping: Boolean = false,
    groupingSessionId: String? = null,
    initialSupplementaryValues: List<com.sysatra.feature.socialpublish.domain.KeyFactValue>? = emptyList(),
    viewModel: LongformArticleEntryViewModel = hiltViewModel()
) {
    // Stable launch key: the effect re-runs only for a new composition entry (fresh System.nanoTime)
    // or a change of mediaIds.
    val launchKey = androidx.compose.runtime.remember { System.nanoTime() }
    // Both calls repeat whenever mediaIds changes, so wireTokenRefresher and prepare must tolerate
    // being called again on the same view model.
    androidx.compose.runtime.LaunchedEffect(
        launchKey,
        mediaIds
    ) {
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
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This flag uses plain remember, not rememberSaveable, so it resets to false when the activity
    // is recreated.
    var showSegmentCopySheet by androidx.compose.runtime.remember { mutableStateOf(false) }
    LongformArticleEntryScreen(
        state = state,
        onDismiss = onDismiss,
        onTopicChange = viewModel::setTopic,
        onArticleStyleChange = viewModel::setArticleStyle,
        onTargetLengthChange = viewModel::setTargetTextLength,
        onSupplementaryValueChange = viewModel::setSupplementaryValue,
        onPOIFieldOpen = viewModel::openPOIPicker,
        onGenerate = viewModel::onGenerateClicked,
        onRegenerate = viewModel::onRegenerateClicked,
        onOpenVariantPicker = viewModel::showVariantPicker,
        onCopyPrimaryAction = { primaryCopyAction(viewModel, context) },
        onCopySecondaryAction = { secondaryCopyAction(viewModel, context) },
        onCopyTertiaryAction = { tertiaryCopyAction(viewModel, context) },
        onSegmentCopy = { showSegmentCopySheet = true }
    )
    // The non-null checks back the !! reads below. If either value becomes null, the sheet
    // disappears but the flag stays true, so the sheet reappears once both are set again.
    if (showSegmentCopySheet &&
        state.appliedVariant != null &&
        state.appliedDraft != null
    ) {
        LongformSegmentCopySheet(
            title = state.appliedVariant!!.title,
            blocks = state.appliedVariant!!.blocks,
            draftImages = state.appliedDraft!!.imagePool,
            targetPreset = state.targetPreset,
            onDismiss = { showSegmentCopySheet = false },
            appliedDraft = state.appliedDraft,
            onMarkPublished = viewModel::markPublishedAfterCopy
        )
    }
    // The picker shows only when a pending draft exists, even if showVariantPicker is true.
    if (state.showVariantPicker && state.pendingDraft != null) {
        Dialog(
            onDismissRequest = viewModel::dismissVariantPicker,
            properties = socialFullScreenDialogProperties()
        ) {
            variantPickerContent(viewModel = viewModel, state = state)
        }
    }
    if (state.isRunning) {
        // The running overlay cannot be dismissed.
        Dialog(
            onDismissRequest = {},
            properties = socialFullScreenDialogProperties()
        ) {
            runningOverlayContent(state)
        }
    }
    if (state.showCreditSpendConfirm) {
        // A regeneration is priced from the target length alone. A first generation uses the
        // billing estimate total, or 0 if no estimate has been set.
        val spendCredits = if (state.pendingCreditConfirmIsRegen) {
            LongformJobBillingSpec.regenerateTextCredits(state.targetTextLength)
        } else {
            state.billingEstimate?.totalCredits ?: 0
        }
        AlertDialog(
            onDismissRequest = viewModel::dismissCreditSpendConfirm,
            title = { Text(text = stringResource(R.string.longform_article_credit_warning_title)) },
            text = { creditConfirmText(credits = spendCredits, state = state) },
            confirmButton = { creditConfirmButtonContent(viewModel) },
            dismissButton = { creditDismissButtonContent(viewModel) }
        )
    }
    // This call runs on every composition, and showPaywall controls whether anything appears. The
    // primary join action only dismisses the paywall.
    CaptionCreditsPaywallDialogs(
        showPaywall = state.showCaptionPaywall,
        onDismiss = viewModel::dismissCaptionPaywall,
        false,
        {},
        onPrimaryJoinAction = viewModel::dismissCaptionPaywall
    )
    if (state.showPOIPicker) {
        // Any field id other than "restaurant_name" gets the hotel title, placeholder and
        // no-results texts.
        val isRestaurant = state.activePOIFieldId == "restaurant_name"
        DraftPOIPickerSheet(
            anchorLat = state.anchorLat,
            anchorLng = state.anchorLng,
            titleText = if (isRestaurant) {
                stringResource(LongformArticleCopy.restaurantPoiTitleRes())
            } else {
                stringResource(LongformArticleCopy.hotelPoiTitleRes())
            },
            searchPlaceholderText = if (isRestaurant) {
                stringResource(LongformArticleCopy.restaurantPoiSearchPlaceholderRes())
            } else {
                stringResource(LongformArticleCopy.hotelPoiSearchPlaceholderRes())
            },
            noSearchResultsText = if (isRestaurant) {
                stringResource(LongformArticleCopy.restaurantPoiNoResultsRes())
            } else {
                stringResource(LongformArticleCopy.hotelPoiNoResultsRes())
            },
            onSearch = viewModel::searchPOIs,
            onLoadNearby = viewModel::searchNearbyPOIs,
            onSelect = viewModel::confirmPOI,
            onDismiss = viewModel::dismissPOIPicker
        )
    }
}
