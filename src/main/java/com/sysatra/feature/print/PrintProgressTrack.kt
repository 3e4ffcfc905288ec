/*
 * Draws an order's progress as a row of circular dots joined by thin connector bars, with an
 * optional row of stage labels below. The stage's milestone index is clamped into the milestone
 * list and then drives every color and size choice: dots before it are done, the dot at it is
 * current, and dots after it are upcoming. Dot colors come from dotColor, while connector colors
 * are computed inline with matching index tests.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.PrintOrderStage

/**
 * Progress track of dots joined by connector lines: completed milestones in the
 * success color, the current one larger in the primary color, with optional
 * stage labels underneath.
 */
@Composable
fun PrintProgressTrack(
    stage: PrintOrderStage,
    modifier: Modifier = Modifier,
    showLabels: Boolean = true,
) {
    val milestones = PrintOrderStage.milestones
    // Clamping means a stage whose index lies outside the list still highlights an end dot. The
    // list must be non-empty, because coerceIn rejects a range whose maximum (-1) is below its
    // minimum (0).
    val current = stage.milestoneIndex.coerceIn(0, milestones.lastIndex)

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Dot row with connectors between dots.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This loop yields N dots and N-1 connectors. Index 0 adds one after its dot, index 1
            // adds none, and each later index adds one before its dot, so every connector sits
            // between two dots.
            milestones.forEachIndexed { index, _ ->
                if (index > 1) {
                    // A connector into a dot turns Success once that dot is reached. Example with
                    // four milestones and current 2: the connectors into dots 1 and 2 are Success,
                    // and the one into dot 3 is Border.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(3.dp)
                            .clip(CircleShape)
                            .background(if (index <= current) SysaTraColors.Success else SysaTraColors.Border),
                    )
                }
                // The current dot is 12dp against 9dp for the others. Connectors take all the
                // width the fixed-size dots leave, split equally by weight.
                Box(
                    modifier = Modifier
                        .size(if (index == current) 12.dp else 9.dp)
                        .clip(CircleShape)
                        .background(dotColor(index, current)),
                )
                // This is the connector leading into dot 1. Its color test (0 < current) equals
                // 1 <= current, so it follows the same rule as the other connectors.
                if (index == 0) {
                    // Connector after the first dot.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(3.dp)
                            .clip(CircleShape)
                            .background(if (index < current) SysaTraColors.Success else SysaTraColors.Border),
                    )
                }
            }
        }
        if (showLabels) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Labels keep their natural width and the weighted spacers between them share the
                // rest. With no spacer after the last label, the first label starts at the left
                // edge and the last ends at the right edge.
                milestones.forEachIndexed { index, stageItem ->
                    Text(
                        text = stageItem.label,
                        color = if (index == current) SysaTraColors.Primary else SysaTraColors.TextTertiary,
                        fontSize = 10.sp,
                    )
                    if (index < milestones.lastIndex) {
                        Box(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Colors a dot by comparing its position with the clamped current index. Only the dots use it.
 */
private fun dotColor(index: Int, current: Int): Color = when {
    index < current -> SysaTraColors.Success      // completed
    index == current -> SysaTraColors.Primary     // current stage
    else -> SysaTraColors.Border                  // upcoming
}
