/*
 * Draws a 22dp circular selection marker that switches, on a single boolean, between a filled
 * circle with a tick and an empty translucent ring.
 */
package com.sysatra.core.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * Round selection mark for a photo tile: a filled primary circle with a white tick when
 * [selected], otherwise an empty translucent circle with a white ring.
 */
@Composable
fun SysaTraSelectionCheckmark(
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    // The unselected fill is textPrimary at 25% alpha, so the photo beneath shows through. The
    // 1.5dp ring in the surface colour is drawn in both states.
    Box(
        modifier = modifier
            .size(22.dp)
            .background(
                if (selected) SysaTraColors.primary else SysaTraColors.textPrimary.copy(alpha = 0.25f),
                CircleShape,
            )
            .border(1.5.dp, SysaTraColors.surface, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            // The 14dp tick leaves 4dp of fill on each side, and it has no content description.
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = SysaTraColors.surface,
            )
        }
    }
}
