/*
 * Immutable data for animating a released photo between two window points; the target id may be
 * null, and a flag says whether to merge.
 */
package com.sysatra.feature.common

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

data class SceneMergeReleaseAnimation(
    val photo: PhotoGridCellData,
    val sourceId: Long,
    val targetId: Long?,
    val fromWindowPoint: Offset,
    val toWindowPoint: Offset,
    val sourceFrame: Rect,
    val shouldMerge: Boolean
)
