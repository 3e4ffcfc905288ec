/*
 * Gathers the copy for the material library and the screenshot import flow, so callers ask for
 * text by function instead of naming resource IDs themselves. The parameterless functions return
 * string resource IDs for the caller to resolve later. The functions that take Resources resolve a
 * format string at once, passing their numbers or labels in the order they are given. tierLine is
 * the only function that chooses between strings, picking one line per quota tier.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources
import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.MemoirImportQuotaDecision
import com.sysatra.feature.socialpublish.domain.MemoirImportTier

/**
 * This object holds no state: each member maps straight to resources, so it needs no setup and can
 * be called from anywhere.
 */
object PublishMaterialLibraryCopy {
    @StringRes
    fun titleRes(): Int = R.string.publish_material_library_title

    @StringRes
    fun doneRes(): Int = R.string.memoir_import_done

    @StringRes
    fun privacyRes(): Int = R.string.memoir_import_privacy

    @StringRes
    fun usageRes(): Int = R.string.memoir_import_usage

    @StringRes
    fun emptyTitleRes(): Int = R.string.memoir_import_empty_title

    @StringRes
    fun emptyDetailRes(): Int = R.string.memoir_import_empty_detail

    @StringRes
    fun pickRes(): Int = R.string.memoir_import_pick

    @StringRes
    fun statusFailedRes(): Int = R.string.memoir_import_status_failed

    @StringRes
    fun analyzingDetailRes(): Int = R.string.memoir_import_analyzing_detail

    @StringRes
    fun analyzingCancelRes(): Int = R.string.memoir_import_analyzing_cancel

    @StringRes
    fun alertTitleRes(): Int = R.string.memoir_import_alert_title

    @StringRes
    fun failedMessageRes(): Int = R.string.memoir_import_failed_message

    @StringRes
    fun removeConfirmTitleRes(): Int = R.string.memoir_import_remove_confirm_title

    @StringRes
    fun removeConfirmBodyRes(): Int = R.string.memoir_import_remove_confirm_body

    @StringRes
    fun removeActionRes(): Int = R.string.memoir_import_remove_action

    @StringRes
    fun removeA11yRes(): Int = R.string.memoir_import_remove_a11y

    @StringRes
    fun untitledRes(): Int = R.string.memoir_import_entry_untitled

    @StringRes
    fun confirmDateActionRes(): Int = R.string.memoir_import_confirm_date_action

    @StringRes
    fun confirmDateTitleRes(): Int = R.string.memoir_import_confirm_date_title

    @StringRes
    fun useForStyleLearningRes(): Int = R.string.memoir_import_use_for_style_learning

    @StringRes
    fun okRes(): Int = R.string.memoir_import_ok

    @StringRes
    fun cancelRes(): Int = R.string.memoir_import_cancel

    @StringRes
    fun hubRowTitleRes(): Int = R.string.social_hub_import_screenshots

    @StringRes
    fun hubRowDetailRes(): Int = R.string.social_hub_import_screenshots_detail

    @StringRes
    fun draftPromptTitleRes(): Int = R.string.social_draft_style_prompt_title

    @StringRes
    fun draftPromptLaterRes(): Int = R.string.social_draft_style_prompt_later

    @StringRes
    fun importActionRes(): Int = R.string.social_style_card_import_action

    @StringRes
    fun emptyBodyWithImportRes(): Int = R.string.social_style_empty_body_with_import

    @StringRes
    fun selectedA11yRes(): Int = R.string.social_import_candidate_selected_a11y

    @StringRes
    fun unselectedA11yRes(): Int = R.string.social_import_candidate_unselected_a11y

    /**
     * Arguments reach the format string in the order given, completed then total; swapping them at
     * a call site would still compile.
     */
    fun screening(res: Resources, completed: Int, total: Int): String =
        res.getString(R.string.memoir_import_style_screening, completed, total)

    @StringRes
    fun styleEmptyTitleRes(): Int = R.string.memoir_import_style_empty

    @StringRes
    fun styleEmptyDetailRes(): Int = R.string.memoir_import_style_empty_detail

    @StringRes
    fun collapsedHintRes(): Int = R.string.memoir_import_collapsed_hint

    /**
     * count goes in as a plain format argument, not through getQuantityString, so the wording does
     * not change between one and many.
     */
    fun collapsedToggle(res: Resources, count: Int): String =
        res.getString(R.string.memoir_import_collapsed_toggle, count)

    /**
     * A caller showing 3 of 9 passes (3, 9); nothing here checks that selected stays within limit.
     */
    fun selectedCount(res: Resources, selected: Int, limit: Int): String =
        res.getString(R.string.memoir_import_selected_count, selected, limit)

    fun limitReached(res: Resources, limit: Int): String =
        res.getString(R.string.memoir_import_limit_reached, limit)

    fun recentAction(res: Resources, limit: Int): String =
        res.getString(R.string.memoir_import_recent_action, limit)

    /**
     * The count fills the analyze label as given, including zero.
     */
    fun analyze(res: Resources, count: Int): String =
        res.getString(R.string.memoir_import_analyze, count)

    fun analyzingProgress(res: Resources, completed: Int, total: Int): String =
        res.getString(R.string.memoir_import_analyzing_progress, completed, total)

    fun importedCount(res: Resources, count: Int): String =
        res.getString(R.string.memoir_import_imported_count, count)

    fun success(res: Resources, count: Int): String =
        res.getString(R.string.memoir_import_success_message, count)

    /**
     * inserted comes before skipped, so 5 added and 2 duplicates passes (5, 2); success and
     * allDuplicates each take one count, so the caller picks among the three.
     */
    fun successWithDuplicates(res: Resources, inserted: Int, skipped: Int): String =
        res.getString(R.string.memoir_import_success_with_duplicates_message, inserted, skipped)

    fun allDuplicates(res: Resources, skipped: Int): String =
        res.getString(R.string.memoir_import_all_duplicates_message, skipped)

    /**
     * recognized comes before failed, so 7 recognized and 1 failed passes (7, 1).
     */
    fun partial(res: Resources, recognized: Int, failed: Int): String =
        res.getString(R.string.memoir_import_partial_message, recognized, failed)

    /**
     * All three date functions insert a label that is already formatted; turning a date into text
     * is up to the caller.
     */
    fun dateDetermined(res: Resources, label: String): String =
        res.getString(R.string.memoir_import_date_determined, label)

    fun dateConfirmed(res: Resources, label: String): String =
        res.getString(R.string.memoir_import_date_confirmed, label)

    fun dateScreenshotOnly(res: Resources, label: String): String =
        res.getString(R.string.memoir_import_date_screenshot_only, label)

    /**
     * remaining is passed as given, so a zero or negative count reaches the text unchanged.
     */
    fun draftPromptBody(res: Resources, remaining: Int): String =
        res.getString(R.string.social_draft_style_prompt_body, remaining)

    fun needMore(res: Resources, remaining: Int): String =
        res.getString(R.string.social_style_card_need_more, remaining)

    /**
     * The when is an expression with no else branch, so it compiles only while each
     * MemoirImportTier value has a branch here.
     */
    fun tierLine(res: Resources, quota: MemoirImportQuotaDecision): String = when (quota.tier) {
        // The first free tier line embeds the quota's selectionLimit, for example 9 when nine
        // picks are allowed.
        MemoirImportTier.FIRST_FREE -> res.getString(R.string.memoir_import_tier_first, quota.selectionLimit)
        // The subsequent tier line takes no argument, so selectionLimit is not shown for this
        // tier.
        MemoirImportTier.SUBSEQUENT -> res.getString(R.string.memoir_import_tier_subsequent)
        // An undetermined tier still shows selectionLimit, through a string of its own.
        MemoirImportTier.UNDETERMINED -> res.getString(R.string.memoir_import_tier_unknown, quota.selectionLimit)
    }
}
