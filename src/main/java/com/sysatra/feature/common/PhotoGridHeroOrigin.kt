/*
 * Wraps a layout node's window-space bounds in a PhotoGridHeroOrigin, either directly from
 * LayoutCoordinates or through a modifier that reports them after layout.
 */
package com.sysatra.feature.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/** Bounds of the grid tile the photo viewer is opened from. */
data class PhotoGridHeroOrigin(
    val bounds: Rect,
)

fun LayoutCoordinates.toPhotoGridHeroOrigin(): PhotoGridHeroOrigin =
    PhotoGridHeroOrigin(boundsInWindow())

/**
 * The callback may run many times, after each layout pass that repositions the tile, such as
 * during scrolling.
 */
fun Modifier.reportPhotoGridHeroOrigin(
    onOrigin: (PhotoGridHeroOrigin) -> Unit
): Modifier =
    onGloballyPositioned { coordinates ->
        onOrigin(coordinates.toPhotoGridHeroOrigin())
    }
