/*
 * Holds the nullable ids of the dragged item and its drop target, plus callbacks for drag start,
 * move (by Offset), end and cancel.
 */
package com.sysatra.feature.common

import androidx.compose.ui.geometry.Offset

data class PhotoGridSceneMergeConfig(
    val draggingId: Long?,
    val dropTargetId: Long?,
    val onDragStart: (id: Long) -> Unit,
    val onDragMove: (position: Offset) -> Unit,
    val onDragEnd: () -> Unit,
    val onDragCancel: () -> Unit
)
