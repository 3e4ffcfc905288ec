/*
 * Collects the preview screen's copy, mostly as functions that return an annotated string resource
 * id for callers to resolve. deliverTo and deliveringTo are the only members that resolve text
 * themselves. Each takes a Resources, first resolves the platform's short display name through
 * displayShortNameRes, then passes that name as the single format argument of its deliver string.
 * Those two format resources must therefore accept one string argument.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources
import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.SocialPlatform

/**
 * Screen copy: string resource ids, plus helpers that format against [Resources].
 */
internal object SocialDraftPreviewCopy {
    /**
     * Each accessor returns only an id, so no text is loaded until a caller passes the id to a
     * resource lookup.
     */
    @StringRes fun screenTitleRes(): Int = R.string.social_draft_preview_title

    @StringRes fun editTitleRes(): Int = R.string.social_draft_preview_edit_title

    @StringRes fun personaLabelRes(): Int = R.string.social_draft_preview_persona_label

    @StringRes fun productLabelRes(): Int = R.string.social_draft_preview_product_label

    @StringRes fun productAddRes(): Int = R.string.social_draft_preview_product_add

    @StringRes fun productManageRes(): Int = R.string.social_draft_preview_product_manage

    @StringRes fun productEmptyHintRes(): Int = R.string.social_draft_preview_product_empty_hint

    @StringRes fun productScanRes(): Int = R.string.social_draft_preview_product_scan

    @StringRes fun productUnnamedRes(): Int = R.string.social_draft_preview_product_unnamed

    @StringRes fun shopSetupNudgeRes(): Int = R.string.social_draft_preview_shop_setup_nudge

    @StringRes fun shopCardTitleRes(): Int = R.string.social_draft_preview_shop_card_title

    @StringRes fun pickCaptionRes(): Int = R.string.social_draft_preview_pick_caption

    @StringRes fun changeCaptionRes(): Int = R.string.social_draft_preview_change_caption

    @StringRes fun captionHeroTitleRes(): Int = R.string.social_draft_preview_caption_hero_title

    @StringRes fun captionHeroSubtitleRes(): Int = R.string.social_draft_preview_caption_hero_subtitle

    @StringRes fun generationLanguageDisclosureRes(): Int = R.string.social_generation_language_disclosure

    @StringRes fun topicLabelRes(): Int = R.string.social_draft_preview_topic_label

    @StringRes fun topicPlaceholderRes(): Int = R.string.social_draft_preview_topic_placeholder

    /**
     * The xhs and douyin title resources are separate ids, and nothing in this object chooses
     * between them by platform.
     */
    @StringRes fun titleXhsRes(): Int = R.string.social_draft_preview_title_xhs

    @StringRes fun titleDouyinRes(): Int = R.string.social_draft_preview_title_douyin

    @StringRes fun bodyPlaceholderRes(): Int = R.string.social_draft_preview_body_placeholder

    /**
     * Only a douyin variant of the hashtag placeholder exists here, alongside the generic append
     * hint below.
     */
    @StringRes fun hashtagDouyinPlaceholderRes(): Int = R.string.social_draft_preview_hashtag_douyin_placeholder

    @StringRes fun hashtagAppendHintRes(): Int = R.string.social_draft_preview_hashtag_append_hint

    @StringRes fun backRes(): Int = R.string.social_draft_preview_back

    @StringRes fun deliverCancelRes(): Int = R.string.social_draft_preview_deliver_cancel

    /** Formats the deliver label with the platform's short display name. */
    fun deliverTo(res: Resources, platform: SocialPlatform): String =
        res.getString(
            R.string.social_draft_preview_deliver_to,
            res.getString(platform.displayShortNameRes()),
        )

    /**
     * Same two-step lookup as deliverTo but with the in-progress format string, for example
     * inserting the short platform name into the delivering label.
     */
    fun deliveringTo(res: Resources, platform: SocialPlatform): String =
        res.getString(
            R.string.social_draft_preview_delivering_to,
            res.getString(platform.displayShortNameRes()),
        )

    /**
     * Unlike deliveringTo, this returns an id with no platform argument, so it needs neither
     * Resources nor a platform.
     */
    @StringRes fun deliveringRes(): Int = R.string.social_draft_preview_delivering
}
