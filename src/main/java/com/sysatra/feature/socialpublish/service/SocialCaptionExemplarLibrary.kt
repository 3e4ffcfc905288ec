/*
 * Supplies the fixed example captions for each platform, which the few-shot builder places ahead
 * of any user captions. The when has no else branch, so a new SocialPlatform value will not
 * compile until it gets a list here.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.PublishContentFocus
import com.sysatra.feature.socialpublish.domain.SocialPlatform

internal object SocialCaptionExemplarLibrary {

    fun exemplars(
        platform: SocialPlatform,
        contentFocus: PublishContentFocus,
    ): List<String> = when (platform) {
        SocialPlatform.XIAOHONGSHU -> listOf(
            "周末探店记录，氛围感拉满。",
        )
        SocialPlatform.WECHAT_MOMENTS -> listOf(
            "普通的一天，也值得被记住。",
        )
        SocialPlatform.DOUYIN -> listOf(
            "随手拍下的瞬间。",
        )
        SocialPlatform.DIANPING -> listOf(
            "环境不错，服务周到，值得推荐。",
        )
        // Instagram has two examples where the others have one, so its few-shot list starts one
        // longer.
        SocialPlatform.INSTAGRAM -> listOf(
            "Weekend brunch spot — not hyped, just honestly good.",
            "Nothing special planned — just a moment worth keeping.",
        )
    }
}
