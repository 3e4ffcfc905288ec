package com.sysatra.feature.socialpublish.domain

/** Social source platform a style sample is attributed to, where identifiable. */
enum class StyleSampleSourcePlatform {
    /**
     * Declaration order does not decide matching; the gate's own ordered list does.
     */
    WECHAT_MOMENTS,
    XIAOHONGSHU,
    DIANPING,
    DOUYIN,
    INSTAGRAM,
    ZHIHU,
}
