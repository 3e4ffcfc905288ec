/*
 * Immutable snapshot of the social-post drafting screen. It holds the caption text and hashtags,
 * generation status and credit quota, generated caption batches, long-form article settings,
 * photo-grouping attempts, quote-match batches and the active persona. Being a data class, it is
 * updated by building a new instance with copy. The computed properties below have getters that
 * read the current fields on every access, so they always match whichever copy is read.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.ArticlePhotoGrouping
import com.sysatra.feature.socialpublish.domain.CaptionQuoteMatch
import com.sysatra.feature.socialpublish.domain.CaptionV2BatchEntry
import com.sysatra.feature.socialpublish.domain.CaptionV2CompositeSelection
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerationPack
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformDraftPreviewSnapshot
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.PersonaSceneNudge
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialCaptionDetailLevel
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions
import com.sysatra.feature.socialpublish.domain.SocialCaptionTargetBodyLength
import com.sysatra.feature.socialpublish.domain.SocialPlatform

/**
 * The defaults describe a fresh screen: no caption batches, 10 credits with the quota not yet
 * loaded, a 1500 long-form target length, 3 allowed grouping attempts and no active quote-match
 * batch (index -1).
 */
internal data class SocialDraftUiState(
    val platform: SocialPlatform = SocialPlatform.XIAOHONGSHU,
    val topic: String = "",
    val titleText: String = "",
    val captionBody: String = "",
    val hashtagsText: String = "",
    val selectedHashtagTexts: List<String> = emptyList(),
    val flaggedTerms: List<String> = emptyList(),
    val isGenerating: Boolean = false,
    val lastBatchUsedOfflineFallback: Boolean = false,
    val lastGenerationErrorRes: Int? = null,
    val creditsRemaining: Int = 10,
    val creditsDailyLimit: Int = 10,
    val creditsMonthlyAvailable: Int = 10,
    val creditsQuotaLoaded: Boolean = false,
    val creditsQuotaFetchFailed: Boolean = false,
    val v2Batches: List<CaptionV2BatchEntry> = emptyList(),
    val activeV2BatchIndex: Int = 0,
    val v2BatchAppendNotice: Int? = null,
    val v2CompositeSelection: CaptionV2CompositeSelection = CaptionV2CompositeSelection(),
    val generationOptions: SocialCaptionGenerationOptions = SocialCaptionGenerationOptions(),
    val currentBatch: List<DraftCaptionCandidate> = emptyList(),
    val pendingVLRefs: Set<String> = emptySet(),
    val vlCacheRevision: Int = 0,
    val billingOrderedRefs: List<String> = emptyList(),
    val billingModDates: Map<String, Long> = emptyMap(),
    val billingCacheBucket: String = "default",
    val recommendedBodyLength: SocialCaptionTargetBodyLength =
        SocialCaptionTargetBodyLength.DEFAULT,
    val personaArchetype: SocialCaptionArchetype = SocialCaptionArchetype.NATURAL_POST,
    val personaDetailLevel: SocialCaptionDetailLevel = SocialCaptionDetailLevel.LIGHT,
    val articleStyle: LongformArticleStyle = LongformArticleStyle.OTHER,
    val longformTopic: String = "",
    val longformTargetTextLength: Int = 1500,
    val longformSupplementaryValues: List<KeyFactValue> = emptyList(),
    val longformGroupingBusy: Boolean = false,
    val advancedGrouping: ArticlePhotoGrouping? = null,
    val longformPreviewSnapshot: LongformDraftPreviewSnapshot? = null,
    val longformCachedVariants: List<LongformGenerateVariant> = emptyList(),
    val groupingCreditsPaid: Int = 0,
    val groupingAttempts: Int = 0,
    val maxGroupingAttempts: Int = 3,
    val groupingDisplayCredits: Int = 0,
    val pendingOpenLongformEntry: Boolean = false,
    val pickerMode: CaptionPickerMode = CaptionPickerMode.AI_GENERATE,
    val quoteMatchBatches: List<List<CaptionQuoteMatch>> = emptyList(),
    /** -1 while no quote-match batch is active. */
    val activeQuoteMatchBatchIndex: Int = -1,
    val isQuoteMatching: Boolean = false,
    val quoteMatchError: String? = null,
    val quoteMatchPurchasedTiers: Int = 0,
    val selectedQuoteId: String? = null,
    val postHighlight: String = "",
    val activePersonaTemplateId: String? = null,
    /** Label of the active persona. */
    val activePersonaLabel: String = "",
    val selfPresentInSelection: Boolean = false,
    val dismissedSceneNudge: PersonaSceneNudge? = null,
) {
    // The cap is a fixed count of 9 batches and does not depend on quoteMatchPurchasedTiers. For
    // example, 8 batches gives false and 9 gives true.
    val hasReachedMaxQuoteMatchBatches: Boolean
        get() = quoteMatchBatches.size >= 9
    // True exactly when advancedGrouping is non-null.
    val hasAdvancedGrouping: Boolean
        get() = advancedGrouping != null
    // getOrNull makes an out-of-range index yield null instead of throwing. This covers the
    // default state, where the index is 0 and v2Batches is empty.
    val activeV2Pack: CaptionV2GenerationPack?
        get() = v2Batches.getOrNull(activeV2BatchIndex)?.pack
    // A non-empty currentBatch or any v2 batch is enough to count as having candidates.
    // Quote-match batches are not counted.
    val hasPickerCandidates: Boolean
        get() = currentBatch.isNotEmpty() || v2Batches.isNotEmpty()
    // A non-null override in generationOptions wins over the persona's archetype. With a null
    // override and personaArchetype NATURAL_POST, the result is NATURAL_POST.
    val effectiveArchetype: SocialCaptionArchetype
        get() = generationOptions.archetypeOverride ?: personaArchetype
    // Follows the same rule as the archetype: detailLevelOverride when non-null, otherwise
    // personaDetailLevel, which is LIGHT by default.
    val effectiveDetailLevel: SocialCaptionDetailLevel
        get() = generationOptions.detailLevelOverride ?: personaDetailLevel
}
