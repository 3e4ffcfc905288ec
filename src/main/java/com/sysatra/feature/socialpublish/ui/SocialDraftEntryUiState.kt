package com.sysatra.feature.socialpublish.ui

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.delivery.SocialDeliverOutcome
import com.sysatra.feature.socialpublish.domain.ArticleDraftGenre
import com.sysatra.feature.socialpublish.domain.CaptionWeatherLoadState
import com.sysatra.feature.socialpublish.domain.DraftChannelSuggestPolicy
import com.sysatra.feature.socialpublish.domain.DraftPlaceSectionItem
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.LongformNotice
import com.sysatra.feature.socialpublish.domain.ProductItem
import com.sysatra.feature.socialpublish.domain.ProductRecognitionBanner
import com.sysatra.feature.socialpublish.domain.ProductRecognitionPrefill
import com.sysatra.feature.socialpublish.memoir.ui.MemoirGenerationPhotoItem
import com.sysatra.feature.socialpublish.service.SocialCaptionService
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService

/**
 * Every property has a default, so SocialDraftEntryUiState() with no arguments is the starting
 * state: a new draft in the LONGFORM genre, previewing the XIAOHONGSHU channel, with weather
 * allowed in the copy and nothing delivering or recognizing. Because this is a data class, equals
 * compares every field, deliverError included; Throwable keeps identity equality, so two states
 * holding different error instances are never equal even when the messages match. The memoir
 * fields default to null rather than zero, so "not set" stays distinct from a cap or count of 0.
 * The default styleLearningStatus starts at zero samples with no platform statuses, and each
 * construction that uses the default builds its own instance.
 */
data class SocialDraftEntryUiState(
    val records: List<LocalAssetEntity> = emptyList(),
    val orderedRefs: List<String> = emptyList(),
    val captionContext: SocialCaptionService.Context = SocialCaptionService.Context(),
    val modificationDatesByRef: Map<String, Long> = emptyMap(),
    val personaOptions: List<SocialDraftPersonaOption> = emptyList(),
    val selectedPersonaId: String? = null,
    val selectedProductNames: Set<String> = emptySet(),
    val heroProductName: String? = null,
    val sessionProductByRef: Map<String, String> = emptyMap(),
    val isRecognizingProducts: Boolean = false,
    val productRecognitionBanner: ProductRecognitionBanner? = null,
    val showProductRecognitionReview: Boolean = false,
    val productRecognitionResults: List<ProductRecognitionPrefill.PhotoMatchResult> = emptyList(),
    val productRecognitionProducts: List<ProductItem> = emptyList(),
    val previewChannel: DraftPreviewChannel = DraftPreviewChannel.XIAOHONGSHU,
    val collapsedGroups: Map<String, List<String>> = emptyMap(),
    val draftPoolPinnedRefs: Set<String> = emptySet(),
    val useWeatherInCopy: Boolean = true,
    val weatherLoadState: CaptionWeatherLoadState = CaptionWeatherLoadState.IDLE,
    val weatherSummary: String? = null,
    val placeSectionItems: List<DraftPlaceSectionItem> = emptyList(),
    val useMultiPlace: Boolean = false,
    val restaurantShopName: String = "",
    val keyFactValuesById: Map<String, String> = emptyMap(),
    val keyFactTemplateId: String? = null,
    val channelSuggestion: DraftChannelSuggestPolicy.Suggestion = DraftChannelSuggestPolicy.Suggestion.None,
    val entryNotice: LongformNotice? = null,
    val entryToastRes: Int? = null,
    val entryToastCount: Int? = null,
    val isDelivering: Boolean = false,
    val deliverSucceeded: Boolean = false,
    val deliverOutcome: SocialDeliverOutcome? = null,
    val showDeliverChecklist: Boolean = false,
    val deliverError: Throwable? = null,
    val isRefiningPhotos: Boolean = false,
    val canUndoPhotoPool: Boolean = false,
    val isNewDraft: Boolean = true,
    val showGroupingPaywall: Boolean = false,
    val draftGenre: ArticleDraftGenre = ArticleDraftGenre.LONGFORM,
    val memoirPhotoCap: Int? = null,
    val memoirChapterCount: Int? = null,
    val memoirLengthIndex: Int? = null,
    val memoirCanReplenish: Boolean = false,
    val memoirPickerCandidates: List<MemoirGenerationPhotoItem> = emptyList(),
    val showMemoirPhotoPicker: Boolean = false,
    val styleLearningStatus: StyleProfileRebuildService.StyleLearningStatusSummary =
        StyleProfileRebuildService.StyleLearningStatusSummary(
            totalSamples = 0,
            platformStatuses = emptyList(),
        ),
    val showStyleLearningPrompt: Boolean = false,
)
