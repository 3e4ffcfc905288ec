package com.sysatra.core.design.theme

/**
 * Plain Ints, not Dp; callers convert them when building shapes.
 */
object SysaTraRadius {
    val Sm = 8
    val Md = 12
    val Lg = 16
}
