package com.sysatra.feature.timeline

import androidx.annotation.StringRes

/**
 * String resources for the duplicate-cleaning flow.
 */
object DuplicateCleanCopy {

    /** Title of the duplicates card. */
    @StringRes
    fun cardTitleRes(): Int = R.string.timeline_dup_card_title

    /** Action button of the duplicates card. */
    @StringRes
    fun cardActionRes(): Int = R.string.timeline_dup_card_action

    /** Sheet header. */
    @StringRes
    fun sheetHeaderRes(): Int = R.string.timeline_dup_sheet_header

    /** Sheet title. */
    @StringRes
    fun sheetTitleRes(): Int = R.string.timeline_dup_sheet_title

    /** Confirm button in the sheet. */
    @StringRes
    fun confirmRes(): Int = R.string.timeline_dup_confirm

    /** Done button shown after deletion completes. */
    @StringRes
    fun doneRes(): Int = R.string.timeline_dup_done

    /** Note about recently deleted items shown after deletion. */
    fun recentlyDeletedNoteRes(): Int = R.string.timeline_dup_recently_deleted

    /** Text shown while deletion is in progress. */
    @StringRes
    fun deletingRes(): Int = R.string.timeline_dup_deleting

    /** Failure title. */
    @StringRes
    fun failedTitleRes(): Int = R.string.timeline_dup_failed_title

    /** Failure body. */
    @StringRes
    fun failedBodyRes(): Int = R.string.timeline_dup_failed_body

    /** Accessibility label for duplicate cells. */
    @StringRes
    fun cellA11yRes(): Int = R.string.timeline_dup_cell_a11y

    /** Hint shown when duplicate cleaning is not supported. */
    @StringRes
    fun unsupportedRes(): Int = R.string.timeline_dup_unsupported
}
