/*
 * Keeps the string resource IDs for the caption-generation sheet in one object. Each `...Res()`
 * function returns an `R.string` ID without resolving it, so the caller turns it into text, for
 * example with `stringResource` in Compose. `characterCount` is the exception: it resolves and
 * formats the string at once from the `Resources` it is given.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources

import androidx.annotation.StringRes

import com.sysatra.feature.socialpublish.R

/** 캡션 생성 시트에서 쓰는 문자열 리소스 모음. */
internal object SocialCaptionGenerationCopy {

    @StringRes
    fun advancedOptionsRes(): Int = R.string.social_caption_gen_advanced_options

    @StringRes
    fun targetBodyLengthSectionRes(): Int = R.string.social_caption_gen_target_body_length

    @StringRes
    fun captionEnhancementTitleRes(): Int = R.string.social_caption_gen_enhancement_title

    @StringRes
    fun captionEnhancementSubtitleRes(): Int = R.string.social_caption_gen_enhancement_subtitle

    @StringRes
    fun billingExplanationRes(): Int = R.string.social_caption_gen_billing_explanation

    @StringRes
    fun angleSectionRes(): Int = R.string.social_caption_gen_angle_section

    @StringRes
    fun voiceSectionRes(): Int = R.string.social_caption_gen_voice_section

    @StringRes
    fun funSectionRes(): Int = R.string.social_caption_gen_fun_section

    @StringRes
    fun funStableRes(): Int = R.string.social_caption_gen_fun_stable

    @StringRes
    fun funBalancedRes(): Int = R.string.social_caption_gen_fun_balanced

    @StringRes
    fun funPlayfulRes(): Int = R.string.social_caption_gen_fun_playful

    @StringRes
    fun currentBatchRes(): Int = R.string.social_caption_gen_current_batch

    @StringRes
    fun swipeHintRes(): Int = R.string.social_caption_gen_swipe_hint

    @StringRes
    fun expandRes(): Int = R.string.social_caption_gen_expand

    @StringRes
    fun collapseRes(): Int = R.string.social_caption_gen_collapse

    @StringRes
    fun useRes(): Int = R.string.social_caption_gen_use

    @StringRes
    fun shortCaptionHintRes(): Int = R.string.social_caption_gen_short_hint

    @StringRes
    fun currentCaptionRes(): Int = R.string.social_caption_gen_current_caption

    @StringRes
    fun archetypeSectionRes(): Int = R.string.social_caption_gen_archetype_section

    @StringRes
    fun detailSectionRes(): Int = R.string.social_caption_gen_detail_section

    @StringRes
    fun writingOverrideFooterRes(): Int = R.string.social_caption_gen_writing_override_footer

    /**
     * Like every other `...Res()` function here, this returns a bare ID. The text it names depends
     * on the locale and configuration in effect when the caller resolves it, not when this
     * function runs.
     */
    @StringRes
    fun recommendedSuffixRes(): Int = R.string.social_caption_gen_recommended_suffix

    @StringRes
    fun personaSuffixRes(): Int = R.string.social_caption_gen_persona_suffix

    /** `social_caption_gen_character_count` 의 format placeholder 를 [count] 로 채운다. */
    fun characterCount(res: Resources, count: Int): String =
        res.getString(R.string.social_caption_gen_character_count, count)
}
