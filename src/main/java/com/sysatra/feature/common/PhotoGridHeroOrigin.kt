package com.sysatra.feature.common

import androidx.compose.ui.geometry.Rect

/** Bounds of the grid tile the photo viewer is opened from. */
data class PhotoGridHeroOrigin(
    val bounds: Rect,
)
