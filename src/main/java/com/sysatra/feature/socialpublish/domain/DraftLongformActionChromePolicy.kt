/*
 * Decides the title, price, paid-pending and regroup-attempt details, enabled flag and progress of
 * the draft longform primary button. chrome() combines article style, snapshot, grouping purchase,
 * busy and attempt state into a DraftLongformActionChrome, and callers format its numbers with the
 * label helpers. Each label helper has a literal overload and a Resources overload backed by the
 * string resource accessors.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources

import androidx.annotation.StringRes

import com.sysatra.feature.socialpublish.R

import kotlin.ranges.coerceAtLeast

/**
 * 草稿工作台长文主按钮文案与状态。
 */
object DraftLongformActionChromePolicy {

    /**
     * Regroup cap used when callers pass no maxGroupingAttempts; attempts at or above it can
     * disable the button.
     */
    const val DEFAULT_MAX_GROUPING_ATTEMPTS = 3

    /**
     * Literal counterparts of the string resources below; chrome itself only returns resource ids.
     */
    const val TITLE_GENERATE_GROUPING = "\u751f\u6210\u957f\u6587"
    const val TITLE_GENERATE_PLAIN = "\u5199\u6210\u957f\u6587"
    const val TITLE_CONTINUE = "\u7ee7\u7eed\u7f16\u8f91\u957f\u6587"
    const val TITLE_GROUPING_PROGRESS = "\u667a\u80fd\u6574\u7406\u884c\u7a0b\u2026"

    const val DRAFT_POOL_HINT = "\u8349\u7a3f\u6c60\u7167\u7247\u6682\u4e0d\u53c2\u4e0e\u751f\u6210"

    @StringRes
    fun titleGenerateGroupingRes(): Int = R.string.longform_action_generate

    @StringRes
    fun titleGeneratePlainRes(): Int = R.string.social_draft_preview_longform_generate

    @StringRes
    fun titleContinueRes(): Int = R.string.social_draft_preview_longform_continue

    @StringRes
    fun titleGroupingProgressRes(): Int = R.string.longform_grouping_progress

    @StringRes
    fun draftPoolHintRes(): Int = R.string.draft_preview_longform_draft_pool_hint

    @StringRes
    fun priceSubtitleRes(): Int = R.string.longform_grouping_price_subtitle

    @StringRes
    fun paidPendingLabelRes(): Int = R.string.longform_grouping_paid_pending_label

    @StringRes
    fun attemptsRemainingRes(): Int = R.string.longform_grouping_attempts_remaining

    @StringRes
    fun attemptsExhaustedRes(): Int = R.string.longform_grouping_attempts_exhausted

    /**
     * Only styles that the template registry marks for auto grouping show price, paid or attempt
     * details.
     */
    fun usesGroupingFlow(style: LongformArticleStyle): Boolean =
        ArticleLayoutTemplateRegistry.supportsAutoGrouping(style)

    fun chrome(
        articleStyle: LongformArticleStyle,
        publishingPhotoCount: Int,
        hasDraftPoolPhotos: Boolean,
        hasPreviewSnapshot: Boolean,
        hasAdvancedGrouping: Boolean,
        groupingBusy: Boolean,
        groupingCreditsPaid: Int,
        groupingAttempts: Int,
        maxGroupingAttempts: Int = DEFAULT_MAX_GROUPING_ATTEMPTS,
        hasUngroupedPhotos: Boolean = false,
        allowsEmptyPhotos: Boolean = false,
        totalPhotoCount: Int,
    ): DraftLongformActionChrome {
        val usesGrouping = usesGroupingFlow(articleStyle)
        // First match wins: busy grouping overrides an existing snapshot, and a snapshot overrides
        // both generate titles.
        val titleRes = when {
            groupingBusy -> titleGroupingProgressRes()
            hasPreviewSnapshot -> titleContinueRes()
            usesGrouping -> titleGenerateGroupingRes()
            else -> titleGeneratePlainRes()
        }
        val bundleCredits = LongformArticleSpec.bundleCredits(publishingPhotoCount)
        // Price shows before advanced grouping is bought; the paid and attempt lines show only
        // after it, and none shows once a snapshot exists.
        val showPrice = usesGrouping && !hasAdvancedGrouping && !hasPreviewSnapshot
        val showPendingPaid = usesGrouping && hasAdvancedGrouping && !hasPreviewSnapshot &&
            groupingCreditsPaid > 0
        // Clamped so attempts beyond the cap report 0; for example, max 3 with 4 attempts gives 0,
        // not -1.
        val remaining = (maxGroupingAttempts - groupingAttempts).coerceAtLeast(0)
        val showAttempts = usesGrouping && hasAdvancedGrouping && !hasPreviewSnapshot &&
            groupingAttempts > 0
        // Disabled while busy, when advanced grouping has used every attempt yet photos remain
        // ungrouped (3 of 3 with one ungrouped photo), or when there are no photos and empty is
        // not allowed.
        val enabled = !groupingBusy &&
            (!hasAdvancedGrouping || groupingAttempts < maxGroupingAttempts || !hasUngroupedPhotos) &&
            (allowsEmptyPhotos || totalPhotoCount > 0)
        return DraftLongformActionChrome(
            titleRes = titleRes,
            priceCredits = bundleCredits.takeIf { showPrice },
            paidPendingCredits = groupingCreditsPaid.takeIf { showPendingPaid },
            regroupAttempts = groupingAttempts.takeIf { showAttempts },
            regroupRemaining = remaining.takeIf { showAttempts },
            regroupAttemptsIsWarning = remaining == 0 && groupingAttempts > 0,
            showDraftPoolHint = hasDraftPoolPhotos,
            enabled = enabled,
            showProgress = groupingBusy,
        )
    }

    /**
     * Literal fallback; the Resources overload below formats the same credits through the string
     * resource.
     */
    fun priceSubtitle(credits: Int): String = "\u667a\u80fd\u6574\u7406\u884c\u7a0b \u00b7 $credits \u70b9"

    fun priceSubtitle(res: Resources, credits: Int): String =
        res.getString(priceSubtitleRes(), credits)

    fun paidPendingLabel(credits: Int): String = "\u5df2\u6574\u7406\u5f85\u751f\u6210\uff08\u5df2\u4ed8 $credits \u70b9\uff09"

    fun paidPendingLabel(res: Resources, credits: Int): String =
        res.getString(paidPendingLabelRes(), credits)

    fun attemptsRemaining(attempts: Int, remaining: Int): String =
        "\u5df2\u6574\u7406 $attempts \u6b21\uff08\u5269\u4f59 $remaining \u6b21\uff09"

    fun attemptsRemaining(res: Resources, attempts: Int, remaining: Int): String =
        res.getString(attemptsRemainingRes(), attempts, remaining)

    /**
     * Literal text with no Resources overload; attemptsExhaustedRes supplies its resource id
     * separately.
     */
    const val ATTEMPTS_EXHAUSTED = "\u6574\u7406\u6b21\u6570\u5df2\u7528\u5b8c\uff0c\u8bf7\u5728\u4e0b\u65b9\u624b\u52a8\u8c03\u6574\u5206\u7ec4"
}
