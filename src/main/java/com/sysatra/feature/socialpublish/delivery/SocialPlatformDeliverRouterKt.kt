/*
 * Maps each platform to its delivery settings through exhaustive when expressions, so a new
 * platform in the enum fails to compile until both functions handle it. The JVM class name is
 * fixed for Java callers.
 */
@file:JvmName("SocialPlatformDeliverRouterKt")

package com.sysatra.feature.socialpublish.delivery

import com.sysatra.feature.socialpublish.domain.SocialPlatform

/**
 * 所有平台统一为待发系统相册投递。
 */
fun socialDeliverMechanism(platform: SocialPlatform): SocialDeliverOutcome.Mechanism =
    when (platform) {
        // Every branch yields the same mechanism, and listing each platform forces an explicit
        // choice per platform.
        SocialPlatform.WECHAT_MOMENTS,
        SocialPlatform.XIAOHONGSHU,
        SocialPlatform.DOUYIN,
        SocialPlatform.DIANPING,
        SocialPlatform.INSTAGRAM,
        ->
            SocialDeliverOutcome.Mechanism.PENDING_SYSTEM_ALBUM
    }

/** 所有平台均不使用系统多图分享面板。 */
fun socialDeliverUsesSystemShareSheet(
    platform: SocialPlatform,
    imageCount: Int,
): Boolean =
    when (platform) {
        SocialPlatform.WECHAT_MOMENTS,
        SocialPlatform.XIAOHONGSHU,
        SocialPlatform.DOUYIN,
        SocialPlatform.DIANPING,
        SocialPlatform.INSTAGRAM,
        ->
            false
    }
