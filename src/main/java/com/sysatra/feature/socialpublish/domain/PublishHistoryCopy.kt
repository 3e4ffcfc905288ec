/*
 * Supplies the text for the publish history list. The list has drafts and published segments, a
 * selection mode for batch deletes, delete confirmations and long-form loading states. Most
 * members return string resource ids. The count helpers format a string through Resources, and
 * deleteConfirmPreview shortens a post's text for a confirmation message without using resources.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources
import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

/** 发帖记录列表 UI 文案。 */
object PublishHistoryCopy {
    @StringRes
    fun tabTitleRes(): Int = R.string.publish_tab_title

    @StringRes
    fun segmentDraftsRes(): Int = R.string.publish_tab_segment_drafts

    @StringRes
    fun segmentPublishedRes(): Int = R.string.publish_tab_segment_published

    @StringRes
    fun currentBadgeRes(): Int = R.string.publish_history_current_badge

    @StringRes
    fun longformBadgeRes(): Int = R.string.publish_history_longform_badge

    /**
     * Both count helpers pass count as a single format argument through getString, so the wording
     * does not change with plural rules.
     */
    fun selectedCount(res: Resources, count: Int): String =
        res.getString(R.string.publish_history_selected_count, count)

    fun batchDeleteMessage(res: Resources, count: Int): String =
        res.getString(R.string.publish_history_batch_delete_message, count)

    @StringRes
    fun draftsEmptyTitleRes(): Int = R.string.publish_drafts_empty_title

    @StringRes
    fun draftsEmptyBodyRes(): Int = R.string.publish_drafts_empty_body

    @StringRes
    fun draftsEmptyCtaRes(): Int = R.string.publish_drafts_empty_cta

    @StringRes
    fun publishedEmptyTitleRes(): Int = R.string.publish_published_empty_title

    @StringRes
    fun publishedEmptyBodyRes(): Int = R.string.publish_published_empty_body

    @StringRes
    fun publishedEmptyCtaRes(): Int = R.string.publish_published_empty_cta

    /**
     * The drafts and published delete hints return the same id, so editing that resource changes
     * the hint in both segments.
     */
    @StringRes
    fun draftsDeleteHintRes(): Int = R.string.publish_history_delete_hint

    @StringRes
    fun publishedDeleteHintRes(): Int = R.string.publish_history_delete_hint

    @StringRes
    fun selectRes(): Int = R.string.publish_history_select

    @StringRes
    fun doneRes(): Int = R.string.publish_history_done

    @StringRes
    fun selectAllRes(): Int = R.string.publish_history_select_all

    @StringRes
    fun deselectAllRes(): Int = R.string.publish_history_deselect_all

    @StringRes
    fun deleteRes(): Int = R.string.publish_history_delete

    @StringRes
    fun cancelRes(): Int = R.string.publish_history_cancel

    fun rowSubtitlePublishedLongform(res: Resources, imageCount: Int): String =
        res.getString(R.string.publish_history_row_subtitle_published_longform, imageCount)

    @StringRes
    fun closeCurrentRes(): Int = R.string.publish_history_close_current

    /**
     * Trims the text, turns every run of whitespace, newlines included, into one space, then cuts
     * it to DELETE_PREVIEW_MAX_CHARS. A 40-character result becomes its first 32 characters plus
     * an ellipsis, 33 in all. Text of 32 characters or fewer comes back unchanged, and blank input
     * gives an empty string.
     */
    fun deleteConfirmPreview(preview: String): String {
        val text = preview.trim().replace("\\s+".toRegex(), " ")
        if (text.length <= DELETE_PREVIEW_MAX_CHARS) return text
        return text.take(DELETE_PREVIEW_MAX_CHARS) + "…"
    }

    @StringRes
    fun batchDeleteTitleRes(): Int = R.string.publish_history_batch_delete_title

    @StringRes
    fun personasA11yRes(): Int = R.string.publish_history_personas_a11y

    @StringRes
    fun deleteConfirmTitleRes(): Int = R.string.publish_history_delete_confirm_title

    @StringRes
    fun deleteConfirmBodyRes(): Int = R.string.publish_history_delete_confirm_body

    @StringRes
    fun continueEditUnavailableRes(): Int =
        R.string.publish_history_continue_edit_unavailable

    @StringRes
    fun loadingRes(): Int = R.string.publish_history_loading

    @StringRes
    fun longformLoadPartialHintRes(): Int =
        R.string.publish_history_longform_load_partial_hint

    @StringRes
    fun longformLoadDismissRes(): Int = R.string.publish_history_longform_load_dismiss

    /**
     * Length is counted in Kotlin chars, which are UTF-16 units, after whitespace has been
     * collapsed.
     */
    private const val DELETE_PREVIEW_MAX_CHARS = 32
}
