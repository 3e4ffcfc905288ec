/*
 * Maps each SocialPlatform to its display data: a fixed short name, a string resource id and a
 * brand color. Each when has no else branch, so adding a platform stops the build until all three
 * mappings cover it.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.ui.graphics.Color

import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.SocialPlatform

/**
 * Returns literal labels that stay the same in every locale. Use displayShortNameRes where the
 * text should follow the app's string resources.
 */
fun SocialPlatform.displayShortName(): String = when (this) {
    SocialPlatform.XIAOHONGSHU -> "小红书"
    SocialPlatform.WECHAT_MOMENTS -> "朋友圈"
    SocialPlatform.DOUYIN -> "抖音"
    SocialPlatform.DIANPING -> "点评"
    SocialPlatform.INSTAGRAM -> "Instagram"
}

fun SocialPlatform.displayShortNameRes(): Int = when (this) {
    SocialPlatform.XIAOHONGSHU -> R.string.publish_platform_xiaohongshu
    SocialPlatform.WECHAT_MOMENTS -> R.string.publish_platform_wechat_moments
    SocialPlatform.DOUYIN -> R.string.publish_platform_douyin
    SocialPlatform.DIANPING -> R.string.publish_platform_dianping
    SocialPlatform.INSTAGRAM -> R.string.publish_platform_instagram
}

/**
 * Each value is an ARGB literal with a 0xFF alpha byte, so every brand color is fully opaque.
 */
fun SocialPlatform.brandColor(): Color = when (this) {
    SocialPlatform.XIAOHONGSHU -> Color(0xFFFF2442)
    SocialPlatform.WECHAT_MOMENTS -> Color(0xFF07C160)
    SocialPlatform.DOUYIN -> Color(0xFF161823)
    SocialPlatform.DIANPING -> Color(0xFFFF6A00)
    SocialPlatform.INSTAGRAM -> Color(0xFFE1306C)
}
