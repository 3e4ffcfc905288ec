/*
 * Value holder for vertical offset, backdrop alpha and dragging flag; defaults mean untouched.
 */
package com.sysatra.feature.timeline

data class PhotoViewerDismissState(
    val offsetY: Float = 0f,
    val backgroundAlpha: Float = 1f,
    val isDragging: Boolean = false,
)
