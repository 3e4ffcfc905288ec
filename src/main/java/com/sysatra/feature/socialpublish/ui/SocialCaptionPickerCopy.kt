/*
 * Maps each caption picker string to its resource id, so screens ask this object instead of naming
 * R.string keys directly. It also builds the few strings that take arguments, through
 * Resources.getString with format arguments. The id functions take no input and always return the
 * same id. The helpers need a Resources from the caller and return the formatted text, so they can
 * only run where a Resources is available.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources
import androidx.annotation.StringRes

import com.sysatra.feature.socialpublish.R

/**
 * String-resource id routing for the caption picker.
 *
 * Rules:
 * - Pure passthrough to `R.string.*` — no formatting, no conditionals. If a string needs
 *   interpolation, expose a `Resources`-bound helper instead (e.g. [creditsAvailableToday]).
 * - Keep the function names aligned with the resource key suffix.
 */
internal object SocialCaptionPickerCopy {
    /**
     * SocialCaptionPickerChromePolicy.navigationTitleRes returns this same id for PICK, and
     * titleGenerateRes below matches its CONFIGURE id. The two stay in step only while both point
     * at these keys.
     */
    @StringRes
    fun titleRes(): Int = R.string.social_caption_picker_title

    @StringRes
    fun titleGenerateRes(): Int = R.string.social_caption_picker_title_generate

    @StringRes
    fun cancelRes(): Int = R.string.social_caption_picker_cancel

    @StringRes
    fun enhancementFailedRes(): Int = R.string.social_caption_picker_enhancement_failed

    @StringRes
    fun offlineFallbackRes(): Int = R.string.social_caption_picker_offline_fallback

    @StringRes
    fun creditsFetchFailedRes(): Int = R.string.social_caption_picker_credits_fetch_failed

    @StringRes
    fun personaSwitchRes(): Int = R.string.social_caption_picker_persona_switch

    @StringRes
    fun personaSwitchTitleRes(): Int = R.string.social_caption_picker_persona_switch_title

    @StringRes
    fun personaSwitchHintRes(): Int = R.string.social_caption_picker_persona_switch_hint

    @StringRes
    fun personaDefaultRes(): Int = R.string.social_caption_picker_persona_default

    @StringRes
    fun quoteOnboardingRes(): Int = R.string.social_caption_picker_quote_onboarding

    @StringRes
    fun quoteCopyrightRes(): Int = R.string.social_caption_picker_quote_copyright

    @StringRes
    fun quoteEmptyRes(): Int = R.string.social_caption_picker_quote_empty

    @StringRes
    fun quoteLoadingRes(): Int = R.string.social_caption_picker_quote_loading

    @StringRes
    fun quoteSectionRes(): Int = R.string.social_caption_picker_quote_section

    @StringRes
    fun quoteVariantRes(): Int = R.string.social_caption_picker_quote_variant

    @StringRes
    fun quoteUnknownAuthorRes(): Int = R.string.social_caption_picker_quote_unknown_author

    /**
     * There is one id per quote type label. The caller chooses among them by type, because this
     * object holds no conditionals.
     */
    @StringRes
    fun quoteTypePoetryRes(): Int = R.string.social_caption_picker_quote_type_poetry

    @StringRes
    fun quoteTypeMovieRes(): Int = R.string.social_caption_picker_quote_type_movie

    @StringRes
    fun quoteTypeBookRes(): Int = R.string.social_caption_picker_quote_type_book

    @StringRes
    fun quoteTypeLyricRes(): Int = R.string.social_caption_picker_quote_type_lyric

    @StringRes
    fun quoteTypePhraseRes(): Int = R.string.social_caption_picker_quote_type_phrase

    @StringRes
    fun quoteTypeGenericRes(): Int = R.string.social_caption_picker_quote_type_generic

    @StringRes
    fun refineDirectionsTitleRes(): Int = R.string.social_caption_picker_refine_directions_title

    @StringRes
    fun refineThisItemRes(): Int = R.string.social_caption_picker_refine_this_item

    @StringRes
    fun refineAnchoredTitleRes(): Int = R.string.social_caption_picker_refine_anchored_title

    /**
     * These are the labels for the two picker modes, AI generation and quote.
     */
    @StringRes
    fun modeAiRes(): Int = R.string.social_caption_picker_mode_ai

    @StringRes
    fun modeQuoteRes(): Int = R.string.social_caption_picker_mode_quote

    @StringRes
    fun titleSectionRes(): Int = R.string.social_caption_picker_title_section

    @StringRes
    fun bodySectionRes(): Int = R.string.social_caption_picker_body_section

    @StringRes
    fun hashtagSectionRes(): Int = R.string.social_caption_picker_hashtag_section

    @StringRes
    fun previewSectionRes(): Int = R.string.social_caption_picker_preview_section

    @StringRes
    fun expandRes(): Int = R.string.social_caption_picker_expand

    @StringRes
    fun collapseRes(): Int = R.string.social_caption_picker_collapse

    @StringRes
    fun generatingRes(): Int = R.string.social_caption_picker_generating

    @StringRes
    fun generateVariantsRes(): Int = R.string.social_caption_picker_generate_variants

    @StringRes
    fun generateMoreRes(): Int = R.string.social_caption_picker_generate_more

    @StringRes
    fun useAndReturnRes(): Int = R.string.social_caption_picker_use_and_return

    @StringRes
    fun batchNavHintRes(): Int = R.string.social_caption_picker_batch_nav_hint

    @StringRes
    fun batchPreviousRes(): Int = R.string.social_caption_picker_batch_previous

    @StringRes
    fun batchNextRes(): Int = R.string.social_caption_picker_batch_next

    @StringRes
    fun quoteLimitRes(): Int = R.string.social_caption_picker_quote_limit

    /**
     * Each Resources-bound helper passes its arguments to getString as format arguments in the
     * order declared, so count fills the resource's first placeholder. If an id is missing from
     * the resources, getString throws Resources.NotFoundException.
     */
    fun creditsAvailableToday(res: Resources, count: Int): String = res.getString(R.string.social_caption_picker_credits_today, count)

    fun creditsAvailableMonthly(res: Resources, count: Int): String = res.getString(R.string.social_caption_picker_credits_monthly, count)

    fun costEstimate(res: Resources, points: Int): String = res.getString(R.string.social_caption_picker_cost_estimate, points)

    fun characterCount(res: Resources, count: Int): String = res.getString(R.string.social_caption_picker_character_count, count)

    /**
     * hashtags goes in as one string that is already joined, so the caller must apply any
     * separator between tags.
     */
    fun selectedHashtags(res: Resources, hashtags: String): String = res.getString(R.string.social_caption_picker_selected_hashtags, hashtags)

    /**
     * current is the first format argument and total the second, so batchIndex(res, 2, 5) puts 2
     * in the first placeholder and 5 in the second. Swapping the arguments at a call site swaps
     * the numbers shown.
     */
    fun batchIndex(res: Resources, current: Int, total: Int): String = res.getString(
        R.string.social_caption_picker_batch_index,
        current,
        total,
    )

    fun quoteCost(res: Resources, points: Int): String = res.getString(R.string.social_caption_picker_quote_cost, points)

    /**
     * The ordering rule is the same as in batchIndex: next comes first and total second.
     */
    fun quoteNextBatch(res: Resources, next: Int, total: Int): String = res.getString(
        R.string.social_caption_picker_quote_next_batch,
        next,
        total,
    )
}
