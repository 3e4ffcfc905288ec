/*
 * Holds one immutable snapshot of the state for resuming a saved article draft: the listed item,
 * the loaded draft, fork and variant-picker choices, regeneration and publish-marking progress,
 * credit counts and dialog flags. Its vals cannot be reassigned, so each change means building a
 * new instance, for example with copy.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformArticleSpec
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.LongformNotice

/**
 * Every field has a default, so the no-argument constructor gives the starting state:
 * isLoadingDraft is true, every other Boolean is false, lists are empty, counts are zero and
 * nullable fields are null. forkPreset takes the first entry of FORK_TARGET_PRESETS, so
 * construction throws NoSuchElementException if that list is empty.
 */
data class LongformDraftResumeUiState(
    val item: ArticleDraftListItem? = null,
    val loadedDraft: ArticleDraftResponse? = null,
    val isLoadingDraft: Boolean = true,
    val loadError: LongformNotice? = null,
    val isForking: Boolean = false,
    val message: LongformNotice? = null,
    val copiedMarkdown: Boolean = false,
    val forkPreset: String = LongformArticleSpec.FORK_TARGET_PRESETS.first(),
    val regenerateOnFork: Boolean = false,
    val forkVariants: List<LongformGenerateVariant> = emptyList(),
    val forkPendingDraft: ArticleDraftResponse? = null,
    val showForkVariantPicker: Boolean = false,
    val cachedVariants: List<LongformGenerateVariant> = emptyList(),
    val showVariantPicker: Boolean = false,
    val isApplyingVariant: Boolean = false,
    val isRegenerating: Boolean = false,
    val regenerateCredits: Int? = null,
    val isMarkingPublished: Boolean = false,
    val markedPublished: Boolean = false,
    val showCreditSpendConfirm: Boolean = false,
    val showCaptionPaywall: Boolean = false,
    val progressNotice: LongformNotice? = null,
    val paidCredits: Int = 0,
    val isPaid: Boolean = false,
    val initialCreditsRemaining: Int = 0,
    val hasResumeContext: Boolean = false,
)
