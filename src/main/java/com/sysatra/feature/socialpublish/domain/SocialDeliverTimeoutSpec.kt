/*
 * Holds the two-minute ceiling, in milliseconds, for awaiting an OpenSDK share callback.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * OpenSDK 分享回调等待上限（毫秒）。
 */
object SocialDeliverTimeoutSpec {
    const val OPEN_SDK_SHARE_CALLBACK_MS: Long = 120_000L
}
