package com.sysatra.core.design.theme

/**
 * Facts about the colour scheme in force. SysaTraTheme always applies the light scheme,
 * whatever the system dark-mode setting, so [isDark] is always false.
 */
object SysaTraScheme {
    val isDark: Boolean = false
}
