/*
 * Maps each text element of the AI album create and confirm flow to an Android string resource ID
 * through stateless accessor functions, and keeps a few fixed Chinese strings as constants.
 * Callers resolve the returned IDs themselves, so nothing here needs a Context or holds state. The
 * constants skip resource lookup, so they read the same under every device locale, unlike the
 * resource-backed entries.
 */
package com.sysatra.feature.albums

/** String resources and fixed copy for the AI album confirm flow. */
object AlbumAIConfirmCopy {
    fun createSheetTitleRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_create_title
    fun confirmTitleRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_confirm_title
    fun describeHintRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_describe_hint
    fun parseActionRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_parse_action
    fun parsingRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_parsing
    fun estimatingRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_estimating
    fun creatingRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_creating
    fun nameLabelRes(): Int = com.sysatra.feature.albums.R.string.albums_name_label
    fun namePlaceholderRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_name_placeholder
    fun conditionsSectionRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_conditions
    fun originalDescriptionLabelRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_original_description
    fun tapToEditRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_tap_to_edit
    fun othersAppliedRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_others_applied
    fun outcomeSectionCreateRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_outcome_create
    fun outcomeSectionEditRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_outcome_edit
    fun matchEstimateRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_match_estimate
    fun matchEstimatePersonRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_match_estimate_person
    fun matchDirectRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_match_direct
    fun matchDirectPersonRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_match_direct_person
    fun matchDirectCapRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_match_cap
    fun matchSuggestedOverflowRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_match_overflow
    fun noAutoEnrollRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_no_auto_enroll
    fun pendingReviewRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_pending_review
    fun pendingReviewPersonRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_pending_review_person
    fun noPendingNowRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_no_pending
    fun alreadyKeptRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_already_kept
    fun futureHintRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_future_hint
    fun previewLabelRes(): Int = com.sysatra.feature.albums.R.string.albums_preview
    fun previewA11yRes(): Int = com.sysatra.feature.albums.R.string.albums_preview_count_a11y
    fun privacyChipRes(): Int = com.sysatra.feature.albums.R.string.albums_privacy_chip
    fun privacyFullRes(): Int = com.sysatra.feature.albums.R.string.albums_privacy_full
    fun zeroMatchHintRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_zero_match
    fun redescribeRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_redescribe
    fun createRes(): Int = com.sysatra.feature.albums.R.string.albums_create_album
    /**
     * Shares the albums_ai_parse_error key with AlbumAIRuleCopy.parseFailedToastRes, so editing
     * that entry changes the message in both the confirm flow and the rule edit screen.
     */
    fun parseErrorRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_parse_error
    /**
     * These two reuse rule-sheet keys that AlbumAIRuleCopy also returns from enableRes and
     * editSaveRes, so the confirm flow's save buttons always match those labels.
     */
    fun saveEnableRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_sheet_enable
    fun saveModifyRes(): Int = com.sysatra.feature.albums.R.string.album_ai_rule_edit_save
    fun editSavingRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_saving

    /**
     * These are plain constants rather than resources: they are compiled in and can be used
     * anywhere a const String is allowed, but they are not translated.
     */
    const val TRY_SAMPLES = "试试这些"
    const val CREATE_SHEET_TITLE = "新建相册"
    const val CONFIRM_TITLE = "我理解你的需求"
    const val PARSE_ERROR = "请用更具体的描述，例如地点或时间"
    const val BABY_ERROR =
        "还没在图库里找到带人脸的「宝宝」照片，请先完成扫描，或在「人物」里添加并命名宝宝"
    const val DESCRIBE_TITLE = "用一句话描述这本相册"
    /**
     * Holds exactly one %s slot; fill it through groupPhotoHint so the placeholder and the
     * argument count stay in step.
     */
    const val GROUP_PHOTO_HINT = "包含与 %s 同框的合照"

    /**
     * Formats with the default locale; a %s slot inserts the argument's text unchanged, so
     * groupPhotoHint("Ann") puts Ann where %s stood.
     */
    fun groupPhotoHint(person: String): String = GROUP_PHOTO_HINT.format(person)
}
