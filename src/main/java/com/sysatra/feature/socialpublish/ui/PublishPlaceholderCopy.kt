/*
 * Holds the publish tab's placeholder text in two forms: hard-coded Chinese constants, which the
 * tab screen reads directly, and string resource ids for localized lookup.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

/** 待上线的发布能力相关文案。 */
object PublishPlaceholderCopy {
  const val TITLE: String = "发布记录"
  const val EMPTY_TITLE: String = "发布功能即将推出"
  const val EMPTY_BODY: String = "从相册成稿、交付到社交平台的能力将在后续版本开放。"

  @StringRes
  fun titleRes(): Int = R.string.caption_publish_history_title

  @StringRes
  fun emptyTitleRes(): Int = R.string.social_publish_placeholder_empty_title

  @StringRes
  fun emptyBodyRes(): Int = R.string.social_publish_placeholder_empty_body
}
