/*
 * Maps each element of the screenshot cleanup card, sheet, preview and result screens to an
 * Android string resource ID, and formats the preview counter. Several entries reuse timeline_dup
 * strings rather than screenshot-specific ones.
 */
package com.sysatra.feature.timeline

object ScreenshotCleanCopy {
    /**
     * Each function returns a fixed resource ID, not text, so the wording itself lives in the
     * string resources.
     */
    fun cardTitleRes(): Int = R.string.timeline_screenshot_card_title
    fun cardBodyRes(): Int = R.string.timeline_screenshot_card_body
    fun cardActionRes(): Int = R.string.timeline_screenshot_card_action
    fun sheetTitleRes(): Int = R.string.timeline_screenshot_sheet_title
    /**
     * Formats the pair exactly as given with no range check, so previewPosition(3, 12) gives "3 /
     * 12" and previewPosition(0, 0) gives "0 / 0".
     */
    fun previewPosition(current: Int, total: Int): String = "$current / $total"
    fun recentlyDeletedNoteRes(): Int = R.string.timeline_dup_recently_deleted
    fun loadingRes(): Int = R.string.timeline_screenshot_loading
    fun emptyRes(): Int = R.string.timeline_screenshot_empty
    fun skipBatchRes(): Int = R.string.timeline_screenshot_skip_batch
    fun deletingRes(): Int = R.string.timeline_dup_deleting
    fun failedTitleRes(): Int = R.string.timeline_dup_failed_title
    fun failedBodyRes(): Int = R.string.timeline_screenshot_failed_body
    fun completeTitleRes(): Int = R.string.timeline_screenshot_complete_title
    fun finishRes(): Int = R.string.timeline_screenshot_finish
    fun previewCloseRes(): Int = R.string.timeline_screenshot_preview_close
    fun badgePublishedRes(): Int = R.string.timeline_screenshot_badge_published
    fun previewSelectRes(): Int = R.string.timeline_screenshot_preview_select
    fun previewDeselectRes(): Int = R.string.timeline_screenshot_preview_deselect
    fun sheetProgressRes(): Int = R.string.timeline_screenshot_progress
    fun protectedNoteRes(): Int = R.string.timeline_screenshot_protected_note
    fun confirmRes(): Int = R.string.timeline_screenshot_confirm
    fun completeBodyRes(): Int = R.string.timeline_screenshot_complete_body
    fun doneRes(): Int = R.string.timeline_screenshot_done
}
