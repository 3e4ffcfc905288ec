/*
 * Gathers the user-facing text of the long-form article feature in one place. Most members return
 * an R.string id for the caller to resolve. The others fill a resource through Resources.getString
 * with positional arguments, build hard-coded Chinese strings, or wrap an id and its arguments in
 * a LongformNotice. Callers pass in counts, credits, labels or keys and get back an id, a String
 * or a notice. Preset keys, template keys and LongformArticleStyle values are mapped to ids
 * through when expressions, and each mapping has its own fallback rule.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources

import com.sysatra.feature.socialpublish.R

/**
 * As a Kotlin object this has one shared instance and no fields. Every function depends only on
 * its arguments and, for the overloads that take Resources, on the configuration of the Resources
 * passed in. Calls can therefore happen in any order.
 */
object LongformArticleCopy {
    /**
     * Functions whose names end in Res return only an id, not text. The caller resolves the id, so
     * the text follows whatever locale its Context or Resources carries at that moment.
     */
    fun titleRes(): Int = R.string.longform_title

    fun generateRes(): Int = R.string.longform_generate

    fun sectionPhotosRes(): Int = R.string.longform_section_photos

    fun sectionTopicRes(): Int = R.string.longform_section_topic

    fun sectionArticleStyleRes(): Int = R.string.longform_section_article_style

    fun sectionLengthRes(): Int = R.string.longform_section_length

    fun sectionSupplementaryRes(): Int = R.string.longform_section_supplementary

    fun sectionPresetRes(): Int = R.string.longform_section_preset

    fun sectionAppliedRes(): Int = R.string.longform_section_applied

    fun articleStyleFooterRes(): Int = R.string.longform_article_style_footer

    fun supplementaryFooterRes(): Int = R.string.longform_supplementary_section_footer

    fun creditSpendConfirmTitleRes(): Int = R.string.credit_spend_confirm_title

    fun creditSpendConfirmRes(): Int = R.string.credit_spend_confirm

    /**
     * Arguments go to getString by position, cost first and balance second. A call with cost 3 and
     * balance 10 puts 3 in the first placeholder and 10 in the second, so swapping them at a call
     * site shows the wrong numbers. Resources.getString throws Resources.NotFoundException if the
     * id cannot be found.
     */
    fun creditSpendConfirmMessage(res: Resources, cost: Int, balance: Int): String =
        res.getString(R.string.credit_spend_confirm_message_withBalance, cost, balance)

    /**
     * The credit count is the only format argument. paidBadgeRes further down returns the id of
     * the draft_paid_badge string, which takes no number.
     */
    fun paidBadgeWithCredits(res: Resources, credits: Int): String =
        res.getString(R.string.draft_paid_badge_with_credits, credits)

    /**
     * Takes the credit price for resuming with regeneration. regeneratePriced further down fills a
     * different resource with the same single Int argument, so the two are easy to mix up.
     */
    fun resumeRegeneratePriced(res: Resources, credits: Int): String =
        res.getString(R.string.longform_resume_regenerate_priced, credits)

    fun openInSafariRes(): Int = R.string.longform_open_in_safari

    fun copyComposeUrlRes(): Int = R.string.longform_copy_compose_url

    fun copyComposeUrlHintRes(): Int = R.string.longform_copy_compose_url_hint

    fun copiedComposeUrlRes(): Int = R.string.longform_copied_compose_url

    fun segmentCopyStartRes(): Int = R.string.longform_segment_copy_start

    fun segmentCopyTitleRes(): Int = R.string.longform_segment_copy_title

    fun segmentCopyInstructionRes(): Int = R.string.longform_segment_copy_instruction

    fun segmentCopyMarkdownRes(): Int = R.string.longform_segment_copy_copy_markdown

    fun segmentCopyDoneRes(): Int = R.string.longform_segment_copy_done

    fun segmentCopyExitRes(): Int = R.string.longform_segment_copy_exit

    fun segmentCopyEmptyRes(): Int = R.string.longform_segment_copy_empty

    fun segmentCopyContinuationRes(): Int = R.string.longform_segment_copy_continuation

    fun segmentCopyTitleLabelRes(): Int = R.string.longform_segment_copy_title_label

    fun segmentCopyTitleHintRes(): Int = R.string.longform_segment_copy_title_hint

    fun segmentCopyCopyTitleRes(): Int = R.string.longform_segment_copy_copy_title

    fun segmentCopyTitleCopiedRes(): Int = R.string.longform_segment_copy_title_copied

    fun segmentCopyNextAndCopyRes(): Int = R.string.longform_segment_copy_next_and_copy

    fun segmentCopyPrevAndCopyRes(): Int = R.string.longform_segment_copy_prev_and_copy

    fun segmentCopySkipRes(): Int = R.string.longform_segment_copy_skip

    fun groupingTitleRes(): Int = R.string.longform_grouping_title

    fun groupingRegroupRes(): Int = R.string.longform_grouping_regroup

    fun groupingAddPoiRes(): Int = R.string.longform_grouping_add_poi

    fun groupingAddDayRes(): Int = R.string.longform_grouping_add_day

    fun groupingReorderHintRes(): Int = R.string.longform_grouping_reorder_hint

    /**
     * Uses the same cost-then-balance argument order as creditSpendConfirmMessage but fills the
     * grouping-specific resource.
     */
    fun groupingCreditInfo(res: Resources, cost: Int, balance: Int): String =
        res.getString(R.string.longform_grouping_credit_info, cost, balance)

    /**
     * The grouping stages come as title and hint id pairs, one pair each for preparing, analyzing
     * and organizing.
     */
    fun groupingStagePreparingTitleRes(): Int = R.string.longform_grouping_stage_preparing_title

    fun groupingStagePreparingHintRes(): Int = R.string.longform_grouping_stage_preparing_hint

    fun groupingStageAnalyzingTitleRes(): Int = R.string.longform_grouping_stage_analyzing_title

    fun groupingStageAnalyzingHintRes(): Int = R.string.longform_grouping_stage_analyzing_hint

    fun groupingStageOrganizingTitleRes(): Int = R.string.longform_grouping_stage_organizing_title

    fun groupingStageOrganizingHintRes(): Int = R.string.longform_grouping_stage_organizing_hint

    fun groupingLocalFallbackRes(): Int = R.string.longform_grouping_local_fallback

    fun groupingEmptyToastRes(): Int = R.string.longform_grouping_empty_toast

    fun groupingErrorRes(): Int = R.string.longform_grouping_error

    fun groupingRegroupConfirmTitleRes(): Int = R.string.longform_grouping_regroup_confirm_title

    fun groupingRegroupConfirmMessageRes(): Int = R.string.longform_grouping_regroup_confirm_message

    fun groupingRegroupConfirmRetryRes(): Int = R.string.longform_grouping_regroup_confirm_retry

    fun changeVariantRes(): Int = R.string.longform_change_variant

    fun hotelPoiTitleRes(): Int = R.string.longform_hotel_poi_title

    fun hotelPoiSearchPlaceholderRes(): Int = R.string.longform_hotel_poi_search_placeholder

    fun hotelPoiNoResultsRes(): Int = R.string.longform_hotel_poi_no_results

    fun restaurantPoiTitleRes(): Int = R.string.longform_restaurant_poi_title

    fun restaurantPoiSearchPlaceholderRes(): Int = R.string.longform_restaurant_poi_search_placeholder

    fun restaurantPoiNoResultsRes(): Int = R.string.longform_restaurant_poi_no_results

    fun topicPlaceholderRes(): Int = R.string.longform_topic_placeholder

    fun presetLabelRes(): Int = R.string.longform_preset_label

    /**
     * Builds fixed Chinese text instead of reading a resource, so it ignores the device locale.
     * The letter is inserted as given, so "A" yields 变体 A.
     */
    fun variantLabel(letter: String): String = "变体 $letter"

    /**
     * Adds the batch number in front of the variant, in fixed Chinese text. Batch 2 with letter
     * "B" gives 第2轮 · 变体 B. Nothing checks the batch, so zero or negative values are printed as
     * they are.
     */
    fun variantBatchLabel(batch: Int, letter: String): String =
        "第${batch}轮 · 变体 $letter"

    /**
     * The count is passed straight through getString, not getQuantityString, here and in the count
     * helpers below. Any plural wording therefore comes only from the single resource string.
     */
    fun variantBatchCount(res: Resources, count: Int): String =
        res.getString(R.string.longform_variant_batch_count, count)

    fun photoCount(res: Resources, count: Int): String =
        res.getString(R.string.longform_photo_count, count)

    fun targetLength(res: Resources, count: Int): String =
        res.getString(R.string.longform_target_length, count)

    /**
     * Matches the preset key exactly and with case. "reddit" maps to its resource, but "Reddit",
     * an empty string or any unknown key returns null, and the caller decides the fallback.
     */
    fun presetValueRes(preset: String): Int? =
        when (preset) {
            "flyertalk" -> R.string.longform_preset_flyer
            "douban" -> R.string.longform_preset_douban
            "reddit" -> R.string.longform_preset_reddit
            "xiaohongshu" -> R.string.longform_preset_xiaohongshu
            else -> null
        }

    /**
     * Resolves a known preset through presetValueRes; otherwise it falls back to the raw key. An
     * unknown key such as "mastodon" is shown as mastodon instead of failing, and the result is
     * never null.
     */
    fun presetLabel(res: Resources, preset: String): String =
        presetValueRes(preset)?.let { res.getString(it) } ?: preset

    /**
     * Unlike presetValueRes, this never returns null. "wedding" and "party" get their own ids, and
     * every other value, including an empty string, maps to the generic template.
     */
    fun collabTemplateValueRes(template: String): Int =
        when (template) {
            "wedding" -> R.string.longform_collab_template_wedding
            "party" -> R.string.longform_collab_template_party
            else -> R.string.longform_collab_template_generic
        }

    /**
     * The when has no else branch, so it must cover every LongformArticleStyle constant. Adding a
     * constant to the enum stops this file from compiling until that constant gets a mapping here.
     */
    fun styleRes(style: LongformArticleStyle): Int =
        when (style) {
            LongformArticleStyle.HOTEL_REVIEW -> R.string.longform_style_hotel_review
            LongformArticleStyle.FLIGHT_REPORT -> R.string.longform_style_flight_report
            LongformArticleStyle.TRAVELOGUE -> R.string.longform_style_travelogue
            LongformArticleStyle.RESTAURANT_REVIEW -> R.string.longform_style_restaurant_review
            LongformArticleStyle.HIKING_REPORT -> R.string.longform_style_hiking_report
            LongformArticleStyle.EVENT_REPORT -> R.string.longform_style_event_report
            LongformArticleStyle.OTHER -> R.string.longform_style_other
        }

    /**
     * Formats the total credits for a bundle. jobBillingSummary below fills a separate resource
     * with one job's credits, using the same one-argument shape.
     */
    fun billingSummary(res: Resources, totalCredits: Int): String =
        res.getString(R.string.longform_billing_bundle, totalCredits)

    fun jobBillingSummary(res: Resources, credits: Int): String =
        res.getString(R.string.longform_billing_jobSummary, credits)

    fun autoFillFilled(res: Resources, count: Int): String =
        res.getString(R.string.longform_autoFill_filled, count)

    fun segmentCopyRecommendHint(res: Resources, imageCount: Int): String =
        res.getString(R.string.longform_segment_copy_recommend_hint, imageCount)

    /**
     * Takes three positional arguments in the order current, total, imageCount. For the second of
     * five segments with four images the call is (res, 2, 5, 4). Nothing compares current against
     * total.
     */
    fun segmentCopySummary(res: Resources, current: Int, total: Int, imageCount: Int): String =
        res.getString(R.string.longform_segment_copy_summary, current, total, imageCount)

    fun segmentCopyCopiedDetail(res: Resources, imageCount: Int): String =
        res.getString(R.string.longform_segment_copy_copied_detail, imageCount)

    /**
     * Passes index before imageCount. The index is inserted as given, with no change between
     * zero-based and one-based numbering.
     */
    fun segmentCopyAutoCopied(res: Resources, index: Int, imageCount: Int): String =
        res.getString(R.string.longform_segment_copy_auto_copied, index, imageCount)

    /**
     * The two readback helpers each take only the segment index. Which one is shown depends on the
     * caller's readback result, not on anything in this function.
     */
    fun segmentCopyReadbackStale(res: Resources, index: Int): String =
        res.getString(R.string.longform_segment_copy_readback_stale, index)

    fun segmentCopyReadbackMismatch(res: Resources, index: Int): String =
        res.getString(R.string.longform_segment_copy_readback_mismatch, index)

    fun variantBlockCount(res: Resources, count: Int): String =
        res.getString(R.string.longform_variant_block_count, count)

    /**
     * This overload is hard-coded Chinese and wraps the label in corner brackets. The Resources
     * overload below reads longform_variant_applied, whose text follows the locale.
     */
    fun variantApplied(label: String): String = "已选用「$label」"

    fun variantApplied(res: Resources, label: String): String =
        res.getString(R.string.longform_variant_applied, label)

    fun pickVariantRes(): Int = R.string.longform_pick_variant

    fun regeneratePriced(res: Resources, credits: Int): String =
        res.getString(R.string.longform_regenerate_priced, credits)

    fun pickVariantHintRes(): Int = R.string.longform_pick_variant_hint

    fun reviewVariantsRes(): Int = R.string.longform_review_variants

    fun variantTapToPreviewRes(): Int = R.string.longform_variant_tap_to_preview

    fun selectVariantRes(): Int = R.string.longform_select_variant

    fun copyMarkdownRes(): Int = R.string.longform_copy_markdown

    fun copiedMarkdownRes(): Int = R.string.longform_copied_markdown

    fun webWorkspaceHintRes(): Int = R.string.longform_web_workspace_hint

    fun openWebWorkspaceRes(): Int = R.string.longform_open_web_workspace

    fun openInBrowserRes(): Int = R.string.longform_open_in_browser

    fun timelineSelectionMoreRes(): Int = R.string.longform_timeline_selection_more

    fun cancelRes(): Int = R.string.longform_cancel

    fun doneRes(): Int = R.string.longform_done

    fun untitledRes(): Int = R.string.longform_untitled

    fun forkSectionRes(): Int = R.string.longform_fork_section

    fun forkHintRes(): Int = R.string.longform_fork_hint

    fun forkRegenerateRes(): Int = R.string.longform_fork_regenerate

    fun forkActionRes(): Int = R.string.longform_fork_action

    fun forkProgressRes(): Int = R.string.longform_fork_progress

    /**
     * Uses the same resource id as forkDoneNotice. This form resolves it at once, with the title
     * as the only argument.
     */
    fun forkDone(res: Resources, title: String): String =
        res.getString(R.string.longform_fork_done, title)

    fun collabTitleRes(): Int = R.string.longform_collab_title

    fun collabSectionAlbumRes(): Int = R.string.longform_collab_section_album

    fun collabSectionTemplateRes(): Int = R.string.longform_collab_section_template

    fun collabTemplateLabelRes(): Int = R.string.longform_collab_template_label

    fun collabTopicPlaceholderRes(): Int = R.string.longform_collab_topic_placeholder

    fun collabProgressRes(): Int = R.string.longform_collab_progress

    fun collabImportingRes(): Int = R.string.longform_collab_importing

    fun collabPhotoHint(res: Resources, count: Int): String =
        res.getString(R.string.longform_collab_photo_hint, count)

    fun albumCollabLongformRes(): Int = R.string.longform_album_collab_longform

    fun draftsTitleRes(): Int = R.string.longform_drafts_title

    fun draftsLoadingRes(): Int = R.string.longform_drafts_loading

    fun draftsEmptyRes(): Int = R.string.longform_drafts_empty

    fun draftsDeleteHintRes(): Int = R.string.longform_drafts_delete_hint

    fun draftsDeleteActionRes(): Int = R.string.longform_drafts_delete_action

    fun draftsDeleteConfirmTitleRes(): Int = R.string.longform_drafts_delete_confirm_title

    fun draftsDeleteConfirmBodyRes(): Int = R.string.longform_drafts_delete_confirm_body

    fun draftsDeleteConfirmRes(): Int = R.string.longform_drafts_delete_confirm

    fun draftsIncompleteSubtitleRes(): Int = R.string.longform_drafts_incomplete_subtitle

    fun resumeTitleRes(): Int = R.string.longform_resume_title

    fun resumeSectionRes(): Int = R.string.longform_resume_section

    fun resumePreviewRes(): Int = R.string.longform_resume_preview

    fun resumePreviewLoadingRes(): Int = R.string.longform_resume_preview_loading

    fun resumeOpenPreviewRes(): Int = R.string.longform_resume_open_preview

    fun resumePreviewEmptyRes(): Int = R.string.longform_resume_preview_empty

    fun resumeWebRes(): Int = R.string.longform_resume_web

    fun resumeSupplementRes(): Int = R.string.longform_resume_supplement

    fun resumeSupplementHintRes(): Int = R.string.longform_resume_supplement_hint

    fun errorInvalidUrlRes(): Int = R.string.longform_error_invalid_url

    fun errorTransportRes(): Int = R.string.longform_error_transport

    fun errorUnauthorizedRes(): Int = R.string.longform_error_unauthorized

    fun errorRevisionConflictRes(): Int = R.string.longform_error_revision_conflict

    fun errorInsufficientCreditsRes(): Int = R.string.longform_error_insufficient_credits

    fun errorGatewayTimeoutRes(): Int = R.string.longform_error_gateway_timeout

    fun progressGeneratingRes(): Int = R.string.longform_progress_generating

    fun progressApplyingRes(): Int = R.string.longform_progress_applying

    fun progressDoneRes(): Int = R.string.longform_progress_done

    fun progressOverlayHintRes(): Int = R.string.longform_progress_overlay_hint

    /**
     * The four generation stage ids are independent; the order in which they are shown is set by
     * the caller.
     */
    fun generationStageUploadingRes(): Int = R.string.longform_generation_stage_uploading

    fun generationStageUnderstandingRes(): Int = R.string.longform_generation_stage_understanding

    fun generationStageWritingRes(): Int = R.string.longform_generation_stage_writing

    fun generationStagePolishingRes(): Int = R.string.longform_generation_stage_polishing

    fun paidBadgeRes(): Int = R.string.draft_paid_badge

    fun markPublishedSectionRes(): Int = R.string.longform_mark_published_section

    fun markPublishedHintRes(): Int = R.string.longform_mark_published_hint

    fun markPublishedActionRes(): Int = R.string.longform_mark_published_action

    fun markPublishedProgressRes(): Int = R.string.longform_mark_published_progress

    fun markPublishedDoneRes(): Int = R.string.longform_mark_published_done

    fun resumeRegenerateRes(): Int = R.string.longform_resume_regenerate

    fun resumeRegenerateHintRes(): Int = R.string.longform_resume_regenerate_hint

    fun resumeRegenerateNoPhotosRes(): Int = R.string.longform_resume_regenerate_no_photos

    fun resumeRegenerateSuccessRes(): Int = R.string.longform_resume_regenerate_success

    fun generateFailedRetryRes(): Int = R.string.longform_generate_failed_retry

    fun cdBackRes(): Int = R.string.longform_cd_back

    /**
     * The subtitle depends on LongformDraftDateFormatter.isLocalNoExpiry(expiresAt). When that
     * returns true, a fixed on-device phrase replaces the expiry text. Otherwise the text from
     * expiresLabel follows the image count, so 3 images give a string that starts with 3 张配图 ·.
     * Both branches are hard-coded Chinese.
     */
    fun draftListSubtitle(imageCount: Int, expiresAt: String): String =
        if (LongformDraftDateFormatter.isLocalNoExpiry(expiresAt)) {
            "$imageCount 张配图 · 保存在本机"
        } else {
            "$imageCount 张配图 · ${LongformDraftDateFormatter.expiresLabel(expiresAt)}"
        }

    /**
     * Makes the same choice using resources. It also passes res on to expiresLabel, so the expiry
     * text and the rest of the subtitle come from the same Resources.
     */
    fun draftListSubtitle(res: Resources, imageCount: Int, expiresAt: String): String =
        if (LongformDraftDateFormatter.isLocalNoExpiry(expiresAt)) {
            // A local draft needs only the image count, so this resource takes one argument while
            // the other branch takes two.
            res.getString(R.string.longform_local_draft_list_subtitle, imageCount)
        } else {
            // Passes imageCount and then the expiry label, the same order as the hard-coded
            // overload above.
            res.getString(
                R.string.longform_draft_list_subtitle,
                imageCount,
                LongformDraftDateFormatter.expiresLabel(res, expiresAt),
            )
        }

    /**
     * Takes the HTTP status code, for example 503, as the only argument. No range check is done,
     * so any integer is accepted.
     */
    fun errorHttp(res: Resources, code: Int): String =
        res.getString(R.string.longform_error_http, code)

    /**
     * path comes before detail in the argument list. Both strings are passed as given, with no
     * trimming or shortening here.
     */
    fun errorDecoding(res: Resources, path: String, detail: String): String =
        res.getString(R.string.longform_error_decoding, path, detail)

    /**
     * Returns the id and its arguments instead of a String, so no Resources is needed at the call
     * site. The id is the one variantApplied(res, label) uses, and the list holds the same single
     * argument.
     */
    fun variantAppliedNotice(label: String): LongformNotice =
        LongformNotice.Res(R.string.longform_variant_applied, listOf(label))

    /**
     * Pairs the fork-done id with the title, in the same way forkDone(res, title) formats it.
     */
    fun forkDoneNotice(title: String): LongformNotice =
        LongformNotice.Res(R.string.longform_fork_done, listOf(title))

    /**
     * Lists current before total, so uploading photo 2 of 7 gives listOf(2, 7). Swapping them
     * swaps the two numbers in the notice.
     */
    fun progressUploadNotice(current: Int, total: Int): LongformNotice =
        LongformNotice.Res(R.string.longform_progress_upload, listOf(current, total))

    /**
     * These const val values are compile-time Chinese strings. They can be used without a
     * Resources instance and in constant expressions, and they do not change with the device
     * locale.
     */
    const val TIMELINE_BATCH_LONGFORM = "写长文…"
    const val DONE = "完成"
    const val ERROR_TRANSPORT = "网络错误"
    const val UNTITLED = "无标题"
    /**
     * The three grouping messages also exist as resources behind groupingLocalFallbackRes,
     * groupingEmptyToastRes and groupingErrorRes. Editing the text here does not change those
     * resources, and editing the resources does not change this text.
     */
    const val GROUPING_LOCAL_FALLBACK = "网络不可用，已按时间与地点做了本地整理"
    const val GROUPING_EMPTY_TOAST = "未能自动整理，请在下方手动调整分组"
    const val GROUPING_ERROR = "智能整理失败，请重试（不会重复扣费）"
}
