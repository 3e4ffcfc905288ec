package com.sysatra.feature.common

/** 选择模式底栏操作。 */
data class PhotoGridSelectionBottomAction(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val isPrimary: Boolean = false,
)
