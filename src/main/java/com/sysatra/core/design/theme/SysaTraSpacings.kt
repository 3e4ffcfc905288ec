package com.sysatra.core.design.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The [SysaTraSpacing] scale as Dp, for callers that pass spacing straight to padding.
 */
object SysaTraSpacings {
    val xs: Dp = SysaTraSpacing.Xs.dp
    val sm: Dp = SysaTraSpacing.Sm.dp
    val md: Dp = SysaTraSpacing.Md.dp
    val lg: Dp = SysaTraSpacing.Lg.dp
    val xl: Dp = SysaTraSpacing.Xl.dp
}
