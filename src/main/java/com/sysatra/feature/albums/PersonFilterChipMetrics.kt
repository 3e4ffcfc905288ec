/*
 * Fixed Compose sizes for the person filter chips; the slot width is derived as avatar plus 10dp,
 * which is 64dp.
 */
package com.sysatra.feature.albums

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 人物筛选 chip 的布局参数。 */
internal object PersonFilterChipMetrics {
    /** 统一封面直径。 */
    val avatar: Dp = 54.dp

    /** 单个人物槽宽度。 */
    val chipWidth: Dp = (avatar + 10.dp)

    /** 人物图标之间的间距。 */
    val interItemSpacing: Dp = 12.dp

    /** 封面与姓名之间的间距。 */
    val labelSpacing: Dp = 6.dp

    /** 选中时封面外描边宽度。 */
    val selectionRingWidth: Dp = 2.dp

    /** 描边与封面圆之间的间隙。 */
    val ringReserve: Dp = 5.dp

    /** 选中对勾角标。 */
    val checkBadge: Dp = 18.dp
    /**
     * Paired with checkBadge and 8dp smaller.
     */
    val checkGlyph: Dp = 10.dp
}
