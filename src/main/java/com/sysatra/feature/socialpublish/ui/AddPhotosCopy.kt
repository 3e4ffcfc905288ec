/*
 * Holds the add-photos picker's Chinese literal texts next to getters for their matching string
 * resource IDs. confirm and limit insert a number into fixed text, so confirm(3) gives 添加(3).
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.R

/** AddPhotosCopy — fixed UI copy and its string resources for the add-photos picker. */
internal object AddPhotosCopy {
    const val TITLE: String = "添加照片"
    const val CANCEL: String = "取消"
    const val EMPTY: String = "没有可添加的照片"

    fun titleRes(): Int = R.string.social_draft_add_photos_title
    fun cancelRes(): Int = R.string.social_draft_add_photos_cancel
    fun emptyRes(): Int = R.string.social_draft_add_photos_empty
    fun confirmRes(): Int = R.string.social_draft_add_photos_confirm
    fun limitRes(): Int = R.string.social_draft_add_photos_limit

    /**
     * The count is inserted as given, with no check for zero or negative values.
     */
    fun confirm(count: Int): String = "添加($count)"
    fun limit(remaining: Int): String = "本次最多可再选 $remaining 张"
}
