package com.sysatra.feature.socialpublish.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** 选择底栏「更多」菜单项；可带子菜单项 */
data class SocialPublishSelectionOverflowAction(
    val label: String,
    val onClick: () -> Unit = {},
    val enabled: Boolean = true,
    val isDestructive: Boolean = false,
    /** 菜单行图标，可为空 */
    val icon: ImageVector? = null,
    val showDividerBefore: Boolean = false,
    /** 子菜单项，默认为空 */
    val children: List<SocialPublishSelectionOverflowAction> = emptyList(),
)
