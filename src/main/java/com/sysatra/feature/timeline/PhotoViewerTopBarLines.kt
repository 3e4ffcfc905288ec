/*
 * Text for the top bar's three lines; secondary and tertiary may be null.
 */
package com.sysatra.feature.timeline

data class PhotoViewerTopBarLines(
    val primary: String,
    val secondary: String?,
    val tertiary: String?,
    val secondaryIsCompact: Boolean,
)
