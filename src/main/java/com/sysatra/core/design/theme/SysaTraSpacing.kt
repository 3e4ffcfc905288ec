package com.sysatra.core.design.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Plain Ints on a multiple-of-4 scale; convert with dp at use. [screenHorizontal] and [space4]
 * are Dp already.
 */
object SysaTraSpacing {
    val Xs = 4
    val Sm = 8
    val Md = 16
    val Lg = 24
    val Xl = 32

    // Lower-case names, which the screens read. Their getters would clash on the JVM with the
    // upper-case ones, hence the JVM names.
    @get:JvmName("xsValue") val xs = Xs
    @get:JvmName("smValue") val sm = Sm
    @get:JvmName("mdValue") val md = Md
    @get:JvmName("lgValue") val lg = Lg
    @get:JvmName("xlValue") val xl = Xl

    /** Side margin of a screen's content. */
    val screenHorizontal: Dp = Md.dp

    /** Step 4 of the 4 dp scale: 4 × 4 dp. */
    val space4: Dp = 16.dp
}
