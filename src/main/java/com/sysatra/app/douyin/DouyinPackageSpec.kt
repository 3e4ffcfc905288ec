/*
 * Names three Douyin app packages and collects them into one list.
 */
package com.sysatra.app.douyin

/**
 * 官方应用包名。[GRANTEE_PACKAGES] 为需要授权的抖音应用包名。
 */
internal object DouyinPackageSpec {
    const val DOUYIN = "com.ss.android.ugc.aweme"
    const val DOUYIN_HOTSOON = "com.ss.android.ugc.live"
    const val DOUYIN_LITE = "com.ss.android.ugc.aweme.lite"

    /**
     * Lists the lite package before hotsoon.
     */
    val GRANTEE_PACKAGES = listOf(DOUYIN, DOUYIN_LITE, DOUYIN_HOTSOON)
}
