/*
 * Maps each piece of copy in the event-album create sheet, the auto-collect settings sheet and the
 * initial aggregate preview to an Android string resource id, alongside a few literal strings and
 * the rules that choose between templates. Most members are parameterless getters that return a
 * fixed R.string id. skipMeHintRes, previewConfirmAddTitle, enrolledToastRes and enrolledToast
 * take flags, counts or titles and choose among those ids or texts. previewConfirmAddTitle returns
 * a FormatSpec that pairs the chosen template id with its format arguments for the caller to
 * resolve, and previewConfirmAddTitleRes reuses that same choice but keeps only the id. Nothing is
 * stored, so calls have no required order.
 */
package com.sysatra.feature.albums

/**
 * EventAlbum 创建 sheet / autoCollect 配置 sheet 涉及的文案 resId + 决定规则。
 *
 * 与 [EventAlbumCreateForm] 同属相册事件创建流程，这层抽出来后
 * Android / JVM 单测能直接断言 toast 模板与 resId 选择规则，跳过 Compose runtime 解析。
 */
internal object EventAlbumCopy {

    // region Create sheet

    const val NAME_LABEL: String = "册名"
    /**
     * Like NAME_LABEL, these are plain constants rather than resource lookups, so they read the
     * same under every locale and do not follow edits to the matching string resources.
     */
    const val NAME_PLACEHOLDER: String = "例如：周末露营"
    const val PREVIEW_UNTITLED: String = "未命名相册"

    fun createMenuEntryRes(): Int = R.string.albums_event_menu_entry
    fun createTitleRes(): Int = R.string.albums_event_create_title
    fun nameLabelRes(): Int = R.string.albums_event_name_label
    fun namePlaceholderRes(): Int = R.string.albums_event_name_placeholder
    fun titleSuggestionRes(): Int = R.string.albums_event_title_suggestion

    /**
     * Returns the same id as nameLabelRes, so the title field and the name field share one label
     * string, and editing it changes both.
     */
    fun titleLabelRes(): Int = R.string.albums_event_name_label

    /**
     * Likewise returns the same id as namePlaceholderRes.
     */
    fun titlePlaceholderRes(): Int = R.string.albums_event_name_placeholder
    fun datesLabelRes(): Int = R.string.albums_event_dates_label
    fun datesStartRes(): Int = R.string.albums_event_dates_start
    fun datesEndRes(): Int = R.string.albums_event_dates_end
    fun collectSectionRes(): Int = R.string.albums_event_collect_section
    fun collectWindowTitleRes(): Int = R.string.albums_event_window_title
    fun collectWindowSubtitleRes(): Int = R.string.albums_event_window_subtitle
    fun wifiOnlyTitleRes(): Int = R.string.albums_wifi_only
    fun wifiOnlySubtitleRes(): Int = R.string.albums_event_wifi_subtitle
    fun skipMeTitleRes(): Int = R.string.albums_event_skip_me_title
    fun skipMeSubtitleRes(): Int = R.string.albums_event_skip_me_subtitle
    fun skipMeGroupHintRes(): Int = R.string.albums_event_skip_me_group_hint
    fun skipMeGoSetupRes(): Int = R.string.albums_event_skip_me_go_setup
    fun skipMeDisabledHintRes(): Int = R.string.albums_event_skip_me_disabled

    /**
     * 跳过我步骤副标题：已设置"我"时用分组提示，否则用默认副标题。
     */
    fun skipMeHintRes(meConfigured: Boolean): Int =
        if (meConfigured) skipMeGroupHintRes() else skipMeSubtitleRes()

    fun visibilityLabelRes(): Int = R.string.albums_event_visibility_label
    fun visibilityFriendsRes(): Int = R.string.albums_event_visibility_friends
    fun visibilityHintRes(): Int = R.string.albums_event_visibility_hint
    fun hiresFootnoteRes(): Int = R.string.albums_event_hires_footnote
    fun confirmCreateRes(): Int = R.string.albums_event_confirm_create

    // endregion

    // region Configuration sheet

    fun autoCollectEnabledRes(): Int = R.string.albums_event_auto_collect_enabled
    /**
     * The settings-sheet getters mostly read album_event_autoCollect_* keys, but a few below (the
     * screenshot subtitle and save) read albums_* keys, so renaming one key family does not cover
     * all of them.
     */
    fun joinConfigTitleRes(): Int = R.string.album_event_autoCollect_join_title
    fun joinConfigConfirmRes(): Int = R.string.album_event_autoCollect_join_confirm
    fun settingsTitleRes(): Int = R.string.album_event_autoCollect_settings_title
    fun enableSubtitleRes(): Int = R.string.album_event_autoCollect_enable_subtitle
    fun dimensionTitleRes(): Int = R.string.album_event_autoCollect_dimension_title
    fun dimensionDateTitleRes(): Int = R.string.album_event_autoCollect_dimension_date_title
    fun dimensionDateSubtitleRes(): Int = R.string.album_event_autoCollect_dimension_date_subtitle
    fun dimensionPersonTitleRes(): Int = R.string.album_event_autoCollect_dimension_person_title
    fun dimensionPersonSubtitleRes(): Int = R.string.album_event_autoCollect_dimension_person_subtitle
    fun dimensionPersonEmptyRes(): Int = R.string.album_event_autoCollect_dimension_person_empty
    fun dimensionNoneHintRes(): Int = R.string.album_event_autoCollect_dimension_none_hint
    fun dimensionCooccurrenceTitleRes(): Int = R.string.album_event_autoCollect_dimension_cooccurrence_title
    fun activityTitleRes(): Int = R.string.album_event_autoCollect_activity_title
    fun activitySubtitleRes(): Int = R.string.album_event_autoCollect_activity_subtitle
    fun menuTitleOnRes(): Int = R.string.album_event_autoCollect_menu_title_on
    fun menuTitleOffRes(): Int = R.string.album_event_autoCollect_menu_title_off
    fun screenshotsTitleRes(): Int = R.string.album_event_autoCollect_screenshots_title
    fun screenshotsSubtitleRes(): Int = R.string.albums_event_screenshots_subtitle
    fun previewTitleRes(): Int = R.string.album_event_autoCollect_preview_title
    fun previewSubtitleRes(): Int = R.string.album_event_autoCollect_preview_subtitle
    fun settingsSaveRes(): Int = R.string.albums_save

    // endregion

    // region Initial call aggregate

    fun previewAggregateTitleRes(): Int =
        R.string.album_event_autoCollect_preview_aggregate_title
    fun previewAggregateSubtitleRes(): Int =
        R.string.albums_event_preview_aggregate_subtitle
    fun previewLaterRes(): Int = R.string.album_event_autoCollect_preview_later
    fun previewConfirmingRes(): Int = R.string.album_event_autoCollect_preview_confirming

    /** 聚合预览里未命名相册的默认名称。 */
    fun previewUntitledRes(): Int = R.string.album_event_autoCollect_preview_untitled_album
    fun previewSelectAllRes(): Int = R.string.albums_select_all
    fun previewDeselectAllRes(): Int = R.string.albums_deselect_all
    fun previewSkipRes(): Int = R.string.album_event_autoCollect_preview_skip
    fun previewSkipA11yRes(): Int = R.string.album_event_autoCollect_preview_skip_a11y
    fun previewSkipAllRes(): Int = R.string.album_event_autoCollect_preview_skip_all
    fun previewUnskipAllRes(): Int = R.string.album_event_autoCollect_preview_skip_undo_all
    /**
     * Returns the same id as settingsTitleRes, so the menu entry and the settings sheet title
     * always show identical text.
     */
    fun menuAutoCollectRes(): Int = R.string.album_event_autoCollect_settings_title
    fun previewSelectedRes(): Int = R.string.album_event_autoCollect_preview_selected
    fun previewSkippedRes(): Int = R.string.album_event_autoCollect_preview_skipped_count
    fun previewAlbumCountRes(): Int = R.string.album_event_autoCollect_preview_album_count
    fun previewConfirmAggregateRes(): Int = R.string.albums_event_confirm_aggregate

    /**
     * 字符串模板 id + 格式化参数。
     */
    data class FormatSpec(val id: Int, val args: List<Any> = emptyList())

    /**
     * 确认按钮标题模板：
     * 仅跳过（`skippedCount > 0 && selectedCount == 0`）→ skip-only；
     * `skippedCount > 0` → add-and-skip；`selectedCount == 0` → none；否则 → add。
     */
    fun previewConfirmAddTitle(selectedCount: Int, skippedCount: Int): FormatSpec =
        when {
            /**
             * This skip-only case has to come before the plain skippedCount > 0 branch; otherwise
             * selected 0 with skipped 3 would fall into add-and-skip and show a zero added count.
             * Here (0, 3) yields the skip-only id with args [3].
             */
            skippedCount > 0 && selectedCount == 0 ->
                FormatSpec(previewConfirmSkipOnlyRes(), listOf(skippedCount))
            /**
             * Reached when the skipped count is positive and the selected count is not zero; (2,
             * 1) yields args [2, 1], so the template's first argument is the selected count and
             * the second is the skipped count.
             */
            skippedCount > 0 ->
                FormatSpec(previewConfirmAddSkippedRes(), listOf(selectedCount, skippedCount))
            /**
             * Reached only when skippedCount is zero or below; (0, 0) yields the none template
             * with an empty argument list.
             */
            selectedCount == 0 ->
                FormatSpec(previewConfirmNoneRes())
            else ->
                FormatSpec(previewConfirmAddRes(), listOf(selectedCount))
        }

    /** 仅取 [previewConfirmAddTitle] 的模板 id。 */
    fun previewConfirmAddTitleRes(selectedCount: Int, skippedCount: Int): Int =
        previewConfirmAddTitle(selectedCount, skippedCount).id

    fun previewConfirmAddRes(): Int =
        R.string.album_event_autoCollect_preview_confirm_add
    fun previewConfirmAddSkippedRes(): Int =
        R.string.album_event_autoCollect_preview_confirm_add_skipped
    fun previewConfirmSkipOnlyRes(): Int =
        R.string.album_event_autoCollect_preview_confirm_skip_only
    fun previewConfirmNoneRes(): Int =
        R.string.album_event_autoCollect_preview_confirm_none

    /** enrolled toast 模板（单 / 多 title 两版）。 */
    fun enrolledToastRes(titleCount: Int): Int =
        if (titleCount <= 1) R.string.album_event_autoCollect_enrolled_toast_single
        else R.string.album_event_autoCollect_enrolled_toast_multiple

    // endregion

    // region 决定规则

    /**
     * enrolled toast 文案：无 title 时为空；一个 title 列出该名；多个时列出前两个并附总数。
     */
    fun enrolledToast(titles: List<String>): String =
        when (titles.size) {
            // An empty list yields an empty string rather than any template text.
            0 -> ""
            // The text is built here in Chinese and does not use the enrolledToastRes templates,
            // which pick the single version for a count of 0 while this returns empty. In the else
            // branch, two titles A and B yield both names plus the count 2, and five titles yield
            // only the first two names plus 5.
            1 -> "已加入「${titles[0]}」相册"
            else -> "已加入「${titles[0]}」「${titles[1]}」等 ${titles.size} 个相册"
        }

    // endregion
}
