/*
 * Supplies the draft place picker's copy in two forms: fixed Chinese text constants and getters
 * that return string resource IDs. Callers can use either literal text or localized resources.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.R

internal object DraftPOIPickerCopy {
    const val TITLE = "为本次发布选地点"
    const val SEARCH_PLACEHOLDER = "输入店名或景点"
    const val SEARCH_CLEAR_A11Y = "清除搜索"
    const val EMPTY_TITLE = "附近暂无地点"
    const val EMPTY_DESCRIPTION = "试试搜索店名或景点"
    const val CANCEL = "取消"

    fun titleRes(): Int = R.string.social_draft_place_picker_title_session
    fun cancelRes(): Int = R.string.social_draft_place_picker_cancel
    fun searchPlaceholderRes(): Int = R.string.social_draft_place_picker_searchPlaceholder
    fun searchClearA11yRes(): Int = R.string.social_draft_place_picker_searchClear_a11y
    fun emptyTitleRes(): Int = R.string.social_draft_place_picker_empty_title
    fun emptyDescriptionRes(): Int = R.string.social_draft_place_picker_empty_description
    fun affectedCountRes(): Int = R.string.social_draft_place_picker_affectedCount

    /**
     * Puts count into fixed text without reading affectedCountRes; zero or negative counts appear
     * exactly as given.
     */
    fun affectedCount(count: Int): String = "将标记 $count 张图"
}
