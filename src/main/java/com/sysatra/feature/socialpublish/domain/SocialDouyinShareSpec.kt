package com.sysatra.feature.socialpublish.domain

/**
 * 抖音分享 SDK 约束。
 */
object SocialDouyinShareSpec {
    /** SDK 分享标题最长字符数。 */
    const val SDK_TITLE_MAX_CHARS: Int = 500

    /** 是否使用 `forward_to_story_ability`；当前未启用。 */
    const val USES_FORWARD_TO_STORY_ABILITY: Boolean = false

    /** 转发可携带的最多图片数。 */
    const val FORWARD_MAX_IMAGES: Int = 1
}
