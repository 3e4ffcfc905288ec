/*
 * Wraps the window-space rectangle that the hero animation grows from and shrinks back to.
 */
package com.sysatra.feature.timeline

import androidx.compose.ui.geometry.Rect

data class PhotoViewerHeroOrigin(val bounds: Rect)
