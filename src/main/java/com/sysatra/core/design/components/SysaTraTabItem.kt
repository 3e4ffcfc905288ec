package com.sysatra.core.design.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 底部 Tab 数据项。
 *
 * @param route 对应导航路由。
 * @param label Tab 文案。
 * @param icon 默认态图标。
 * @param selectedIcon 选中态图标，默认与 [icon] 相同。
 * @param showBadgeDot 是否展示角标小点。
 */
data class SysaTraTabItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector = icon,
    val showBadgeDot: Boolean = false,
)
