/*
 * Gathers the draft-preview screen's text in one place. A few functions format strings right away
 * from the given Resources, and the rest return raw string resource ids for the caller to resolve
 * later. The formatting functions pass counts and names as format arguments, so each resource
 * template must hold placeholders that match those arguments in type and order.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources
import com.sysatra.feature.socialpublish.R

object DraftPreviewComponentsCopy {
    /**
     * Each channel suggestion passes photoCount as its only format argument, and the three
     * suggestions differ only in which template they use, so a change to one template's
     * placeholders affects only that channel.
     */
    fun channelSuggestLongform(res: Resources, photoCount: Int): String =
        res.getString(R.string.social_draft_preview_channel_suggest_longform, photoCount)

    fun channelSuggestXiaohongshu(res: Resources, photoCount: Int): String =
        res.getString(R.string.social_draft_preview_channel_suggest_xhs, photoCount)

    fun channelSuggestWechatMoments(res: Resources, photoCount: Int): String =
        res.getString(R.string.social_draft_preview_channel_suggest_moments, photoCount)

    fun publishLineSummary(
        res: Resources,
        channelName: String,
        publishing: Int,
        draftPool: Int,
    ): String =
        if (draftPool == 0) {
            res.getString(R.string.social_draft_preview_publish_line_summary, channelName, publishing)
        } else {
            res.getString(
                R.string.social_draft_preview_publish_line_summary_pool,
                channelName,
                publishing,
                draftPool,
            )
        }

    /**
     * From here on, functions return resource ids rather than text and read no state, so callers
     * resolve the ids wherever a Resources or composition context is at hand.
     */
    fun channelSuggestAdoptRes(): Int = R.string.social_draft_preview_channel_suggest_adopt

    fun weatherInferredRes(): Int = R.string.social_draft_preview_weather_inferred

    fun weatherLoadingRes(): Int = R.string.social_draft_preview_weather_loading

    fun weatherToggleRes(): Int = R.string.social_draft_preview_weather_toggle

    fun placeSectionTitleRes(): Int = R.string.social_draft_preview_place_section

    fun placeAddRes(): Int = R.string.social_draft_preview_place_add

    fun placeAddMoreRes(): Int = R.string.social_draft_preview_place_add_more

    fun placeMultiToggleRes(): Int = R.string.social_draft_preview_place_multi_toggle

    fun placePrimaryBadgeRes(): Int = R.string.social_draft_preview_place_primary_badge

    fun placeClearA11yRes(): Int = R.string.social_draft_preview_place_clear_a11y

    fun placeShopNamePlaceholderRes(): Int = R.string.social_draft_preview_place_shop_name_placeholder

    fun photoRefineRes(): Int = R.string.social_draft_preview_photo_refine

    fun photoSortMenuRes(): Int = R.string.social_draft_preview_photo_sort_menu

    fun photoSortTimeAscRes(): Int = R.string.social_draft_preview_photo_sort_time_asc

    fun photoSortTimeDescRes(): Int = R.string.social_draft_preview_photo_sort_time_desc

    fun photoQualityReorderRes(): Int = R.string.social_draft_preview_photo_quality_reorder

    fun photoUndoRes(): Int = R.string.social_draft_preview_photo_undo

    fun photoDemoteA11yRes(): Int = R.string.social_draft_preview_photo_demote_a11y

    fun photoRemoveA11yRes(): Int = R.string.social_draft_preview_photo_remove_a11y

    fun longformEmptyHintRes(): Int = R.string.social_draft_preview_longform_empty_hint

    fun articleStyleLabelRes(): Int = R.string.social_draft_preview_article_style_label

    fun articleStyleFooterRes(): Int = R.string.social_draft_preview_article_style_footer

    fun longformGenerateRes(): Int = R.string.social_draft_preview_longform_generate

    fun longformContinueRes(): Int = R.string.social_draft_preview_longform_continue

    fun longformScrollToTopRes(): Int = R.string.social_draft_preview_longform_scroll_to_top

    fun overflowStripLabelRes(): Int = R.string.social_draft_preview_overflow_strip
}
