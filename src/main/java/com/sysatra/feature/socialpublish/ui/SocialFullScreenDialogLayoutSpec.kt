package com.sysatra.feature.socialpublish.ui

/** 排版常量（单位 dp，Compose 侧转 `.dp`）。 */
internal object SocialFullScreenDialogLayoutSpec {
    /**
     * A bare Int like the other constants here; 48 becomes 48.dp at the call site.
     */
    const val NAV_BAR_FALLBACK_MIN_DP = 48

    /** 底部操作区水平边距 */
    const val BOTTOM_BAR_HORIZONTAL_PADDING_DP = 16

    /** 底部操作区垂直边距 */
    const val BOTTOM_BAR_VERTICAL_PADDING_DP = 12

}
