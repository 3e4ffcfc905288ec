package com.sysatra.feature.common

/** Timeline 扫描横幅可见性策略。 */
object TimelineScanBannerVisibilityPolicy {
    /** 安静间隔次数上限。 */
    const val quietGapLimit = 5
}
