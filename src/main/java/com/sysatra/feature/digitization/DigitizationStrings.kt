/*
 * Maps each piece of digitization text to an Android string resource ID through small accessor
 * functions, grouped by screen: entry, crop, album page, camera, stale session and workbench.
 * Callers resolve the returned IDs themselves, for example with stringResource, so this object
 * holds no Context and no state.
 */
package com.sysatra.feature.digitization

object DigitizationStrings {
    fun entryTitleRes() = R.string.digit_entry_title
    fun entrySubtitleRes() = R.string.digit_entry_subtitle
    fun entryScanTitleRes() = R.string.digit_entry_scan_title
    fun entryScanSubtitleRes() = R.string.digit_entry_scan_subtitle
    fun entryImportTitleRes() = R.string.digit_entry_import_title
    fun entryImportSubtitleRes() = R.string.digit_entry_import_subtitle
    fun entryCancelRes() = R.string.digit_entry_cancel

    /**
     * The crop title and the crop done label each come in a scan variant and an import variant,
     * and the caller chooses which one to use.
     */
    fun cropRecognizingRes() = R.string.digit_crop_recognizing
    fun cropReselectRes() = R.string.digit_crop_reselect
    fun cropReshootRes() = R.string.digit_crop_reshoot
    fun cropTitleRes() = R.string.digit_crop_title
    fun cropTitleImportRes() = R.string.digit_crop_title_import
    fun cropDoneScanRes() = R.string.digit_crop_done_scan
    fun cropDoneImportRes() = R.string.digit_crop_done_import

    fun albumPageReselectRes() = R.string.digit_albumpage_reselect
    fun albumPageReshootRes() = R.string.digit_correction_reshoot

    fun cameraCancelRes() = R.string.digit_camera_cancel

    /**
     * These three IDs cover a title, a body and a restart action.
     */
    fun staleSessionTitleRes() = R.string.digit_stale_session_title
    fun staleSessionBodyRes() = R.string.digit_stale_session_body
    fun staleSessionRestartRes() = R.string.digit_stale_session_restart

    fun workbenchEnhancedBadgeRes() = R.string.digit_workbench_enhanced_badge
}
