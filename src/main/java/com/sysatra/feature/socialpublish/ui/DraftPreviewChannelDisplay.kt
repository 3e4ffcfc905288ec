/*
 * Maps each preview channel to a short display name, either as a fixed Chinese string or as a
 * string resource id for localized text. Both when expressions cover every enum value with no else
 * branch, so a new channel fails to compile until both are updated.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.annotation.StringRes

import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel

fun DraftPreviewChannel.displayShortName(): String = when (this) {
    DraftPreviewChannel.XIAOHONGSHU -> "小红书"
    DraftPreviewChannel.WECHAT_MOMENTS -> "朋友圈"
    DraftPreviewChannel.DOUYIN -> "抖音"
    DraftPreviewChannel.DIANPING -> "点评"
    DraftPreviewChannel.INSTAGRAM -> "Instagram"
    DraftPreviewChannel.LONGFORM -> "长文"
}

@StringRes
fun DraftPreviewChannel.displayShortNameRes(): Int = when (this) {
    DraftPreviewChannel.XIAOHONGSHU -> R.string.publish_platform_xiaohongshu
    DraftPreviewChannel.WECHAT_MOMENTS -> R.string.publish_platform_wechat_moments
    DraftPreviewChannel.DOUYIN -> R.string.publish_platform_douyin
    DraftPreviewChannel.DIANPING -> R.string.publish_platform_dianping
    DraftPreviewChannel.INSTAGRAM -> R.string.publish_platform_instagram
    DraftPreviewChannel.LONGFORM -> R.string.social_draft_channel_longform
}
