/*
 * Describes a line through ordered points, drawn solid and 4 dp wide by default.
 */
package com.sysatra.feature.map

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class TiandituPolyline(
    val points: List<TiandituPoint>,
    val dashed: Boolean = false,
    val width: Dp = 4.dp
)
