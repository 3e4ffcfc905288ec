/*
 * Maps each text slot of the album export sheet to an Android string resource id, with one
 * function per slot, so callers ask this object instead of reading R directly. Most ids come from
 * the albums module's own R, while retry and cancel come from the common module through the
 * CommonR import alias.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.R as CommonR

/** UI copy references for the export sheet. */
internal object AlbumExportCopy {
    fun menuExportRes(): Int = R.string.albums_export_menu
    fun sheetTitleRes(): Int = R.string.albums_export_sheet_title
    fun chooseTargetHintRes(): Int = R.string.albums_export_choose_target
    fun targetAutoTitleRes(): Int = R.string.albums_export_auto_title
    fun targetAutoSubtitleRes(): Int = R.string.albums_export_auto_subtitle
    fun targetCustomTitleRes(): Int = R.string.albums_export_custom_title
    fun targetCustomPlaceholderRes(): Int = R.string.albums_export_custom_placeholder
    fun targetCustomActionRes(): Int = R.string.albums_export_custom_action
    fun targetExistingHeaderRes(): Int = R.string.albums_export_existing_header
    fun targetExistingUnavailableRes(): Int = R.string.albums_export_existing_unavailable
    /**
     * The auto-target label reads the quoted-title string, which is separate from the auto title
     * and subtitle strings used on the target row.
     */
    fun targetAutoLabelRes(): Int = R.string.albums_export_quoted_title
    fun existingAlbumSubtitleRes(): Int = R.string.albums_export_existing_subtitle
    fun progressRes(): Int = R.string.albums_export_progress
    fun doneTitleRes(): Int = R.string.albums_export_done_title
    fun doneAlreadyRes(): Int = R.string.albums_export_already
    fun doneNeedsOriginalRes(): Int = R.string.albums_export_needs_original
    fun doneFailedRes(): Int = R.string.albums_export_done_failed
    fun failedGenericRes(): Int = R.string.albums_export_failed
    fun permissionDeniedRes(): Int = R.string.albums_export_permission
    fun emptyAlbumMessageRes(): Int = R.string.albums_export_empty
    fun allRemoteMessageRes(): Int = R.string.albums_export_all_remote
    /**
     * Retry and cancel resolve from the shared common module, not albums.
     */
    fun retryRes(): Int = CommonR.string.common_retry
    fun doneRes(): Int = R.string.albums_done
    fun cancelRes(): Int = CommonR.string.common_cancel
}
