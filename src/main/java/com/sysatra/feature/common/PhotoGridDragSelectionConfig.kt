package com.sysatra.feature.common

/**
 * Drag across photo grid cells to select/deselect.
 * Start on an unselected tile to add the swept tiles; start on a selected tile to remove them.
 */
data class PhotoGridDragSelectionConfig(
    val selectedIds: Set<Long>,
    val onDragSelect: (photoId: Long, selects: Boolean) -> Unit,
)
