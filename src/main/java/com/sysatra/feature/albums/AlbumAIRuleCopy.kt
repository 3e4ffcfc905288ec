/*
 * Gathers the string resource IDs for the dynamic-album rule settings sheet, its turn-off
 * confirmation dialog, the rule edit screen and their toasts, each behind a stateless accessor;
 * callers resolve the IDs themselves.
 */
package com.sysatra.feature.albums

/** Settings sheet and dynamic-album rule edit screen copy. */
object AlbumAIRuleCopy {
    /**
     * Returns the same key as settingsEntryRes, so the sheet title and the settings entry always
     * show identical text.
     */
    fun sheetTitleRes(): Int = com.sysatra.feature.albums.R.string.album_settings_ai_rule
    fun closeRes(): Int = com.sysatra.feature.albums.R.string.albums_close
    fun stateOnRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_state_on
    fun stateOffRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_state_off
    fun currentSectionRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_current
    fun emptySummaryRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_rule_empty
    /**
     * Uses the same key as AlbumAIConfirmCopy.saveEnableRes; editSaveRes below likewise matches
     * saveModifyRes, so these labels change together across both flows.
     */
    fun enableRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_enable
    fun modifyRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_modify
    fun findMoreRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_find_more
    fun turnOffRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_turn_off
    fun footnoteRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_footnote
    fun turnOffConfirmTitleRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_turn_off_confirm_title
    fun turnOffConfirmBodyRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_turn_off_confirm_body
    /**
     * This is the only ID here taken from the common module's R class rather than the albums
     * module's, so its text is defined in that module.
     */
    fun cancelRes(): Int = com.sysatra.feature.common.R.string.common_cancel
    fun menuTitleOnRes(): Int = com.sysatra.feature.albums.R.string.albums_smart_picks_menu_on
    fun menuTitleOffRes(): Int = com.sysatra.feature.albums.R.string.albums_smart_picks_menu_off
    fun settingsEntryRes(): Int = com.sysatra.feature.albums.R.string.album_settings_ai_rule
    fun editTitleRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_edit_title
    fun editHintRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_edit_describe_hint
    fun editSaveRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_edit_save
    fun editPlaceholderRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_rule_placeholder
    /**
     * Reuses the albums_ai_parse_error key, so this toast's text always matches the confirm flow's
     * parse error.
     */
    fun parseFailedToastRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_parse_error
    fun savedToastRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_edit_saved_toast_simple
    fun turnedOffToastRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_turned_off_toast
    fun reviewPendingRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_review_pending
}
