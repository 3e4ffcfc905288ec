package com.sysatra.core.design.theme

/**
 * Plain Ints on a multiple-of-4 scale; convert with dp at use.
 */
object SysaTraSpacing {
    val Xs = 4
    val Sm = 8
    val Md = 16
    val Lg = 24
    val Xl = 32
}
