/*
 * Bundles a nullable dragged item id with callbacks for drag start, move, end and cancel.
 */
package com.sysatra.feature.common

import androidx.compose.ui.geometry.Offset

data class PhotoGridDragRemoveConfig(
    val draggingId: Long?,
    val onDragStart: (Long) -> Unit,
    val onDragMove: (Offset) -> Unit,
    val onDragEnd: () -> Unit,
    val onDragCancel: () -> Unit,
)
