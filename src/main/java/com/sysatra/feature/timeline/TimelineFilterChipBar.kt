package com.sysatra.feature.timeline

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.components.SysaTraCapsuleChip
import com.sysatra.core.design.theme.SysaTraColors

/**
 * Horizontal filter chip bar: a horizontally scrollable row with one
 * `SysaTraCapsuleChip` per entry; the selected capsule uses `primarySubtle` fill.
 *
 * An optional [trailing] slot appends controls directly after the chips
 * inside the same horizontal-scroll region, so it scrolls together with them.
 */
@Composable
fun TimelineFilterChipBar(
    chips: List<TimelineFilterChipSpec>,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // horizontalScroll comes before padding, so the 16dp inset lies inside the scrolled content
    // and scrolls away with the chips rather than staying fixed at the edges.
    Row(
        modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips appear in list order. Selection is read from each spec, so the bar keeps no state
        // of its own.
        chips.forEach { spec ->
            SysaTraCapsuleChip(
                label = spec.label,
                selected = spec.selected,
                selectedFill = SysaTraColors.primarySubtle,
                unselectedContentColor = SysaTraColors.textSecondary,
                onClick = spec.onClick,
            )
        }
        // Runs in this RowScope, so trailing controls get the same 8dp spacing after the last chip
        // and scroll with them.
        trailing?.invoke(this)
    }
}
