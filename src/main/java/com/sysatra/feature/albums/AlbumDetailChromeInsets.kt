package com.sysatra.feature.albums

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Horizontal inset for the album detail chrome.
 */
internal object AlbumDetailChromeInsets {
    /**
     * Zero, so the chrome adds no horizontal padding of its own.
     */
    val horizontal: Dp = 0.dp
}
