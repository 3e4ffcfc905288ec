package com.sysatra.core.design.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Window-width facts for screens that switch between a single list and a wider layout.
 */
object AdaptiveNavigationSuiteHost {
    /** Width classes at the Material breakpoints: under 600 dp, under 840 dp, and wider. */
    enum class SizeClass { Compact, Medium, Expanded }

    /** The width class of the current window, read from the configuration. */
    val sizeClass: SizeClass
        @Composable get() {
            val widthDp = LocalConfiguration.current.screenWidthDp
            return when {
                widthDp < 600 -> SizeClass.Compact
                widthDp < 840 -> SizeClass.Medium
                else -> SizeClass.Expanded
            }
        }
}
