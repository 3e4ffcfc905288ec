/*
 * Maps each import sheet title, status, button, menu, toast and empty-state text to a string
 * resource id, so callers get ids from one object rather than from R. Every function returns a
 * fixed id from this module's R. The only exception is cancel, which comes from the common module.
 */
package com.sysatra.feature.albums

internal object AlbumImportCopy {
    fun sheetTitleRes(): Int = R.string.albums_import_title
    fun scanningTitleRes(): Int = R.string.albums_import_scanning
    fun scanningHintRes(): Int = R.string.albums_import_scanning_hint
    fun confirmSummaryRes(): Int = R.string.albums_import_confirm_summary
    fun statAlreadyInAlbumRes(): Int = R.string.albums_import_already
    fun statNewCandidatesRes(): Int = R.string.albums_import_new
    fun importButtonRes(): Int = R.string.albums_import_button
    fun submittingRes(): Int = R.string.albums_import_submitting
    fun doneTitleRes(): Int = R.string.albums_import_done_title
    fun doneSubtitleRes(): Int = R.string.albums_import_done_subtitle
    fun doneConfirmRes(): Int = R.string.albums_done
    /**
     * This string lives in the common module's resources, so edit it there, not in this feature.
     */
    fun cancelRes(): Int = com.sysatra.feature.common.R.string.common_cancel
    fun selectAllRes(): Int = R.string.albums_select_all
    fun deselectAllRes(): Int = R.string.albums_deselect_all
    fun emptyScanRes(): Int = R.string.albums_import_empty
    fun noRuleToastRes(): Int = R.string.albums_no_rule_toast
    /**
     * This returns the same resource as sheetTitleRes, so the empty-state call to action shows the
     * sheet title text.
     */
    fun emptyCtaRes(): Int = R.string.albums_import_title
    fun rescanMenuRes(): Int = R.string.albums_import_rescan
    fun emptyMessageWithRuleRes(): Int = R.string.albums_import_empty_with_rule
    fun emptyMessageNoRuleRes(): Int = R.string.albums_import_empty_no_rule
    fun emptySyncingRes(): Int = R.string.albums_import_empty_syncing
    fun scanningProgressRes(): Int = R.string.albums_import_progress

    // Column count of the confirmation grid.
    const val GRID_COLUMNS: Int = 3
}
