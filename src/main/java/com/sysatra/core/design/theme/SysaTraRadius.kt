package com.sysatra.core.design.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Plain Ints, not Dp; callers convert them when building shapes. [button] is the one Dp, as its
 * callers hand it straight to RoundedCornerShape.
 */
object SysaTraRadius {
    val Sm = 8
    val Md = 12
    val Lg = 16

    // Lower-case names, which the screens read. Their getters would clash on the JVM with the
    // upper-case ones, hence the JVM names.
    @get:JvmName("smValue") val sm = Sm
    @get:JvmName("mdValue") val md = Md
    @get:JvmName("lgValue") val lg = Lg

    val button: Dp = Md.dp
}
