package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.R
import com.sysatra.feature.wishlist.domain.WishlistFootprintRowFrame
import com.sysatra.feature.wishlist.domain.WishlistFootprintSourceRow

/**
 * 把本行在容器坐标系中的边界 [left, top, right, bottom] 报给 VM；容器坐标还没拿到时跳过。
 */
internal fun Modifier.reportFootprintRowBounds(
    container: LayoutCoordinates?,
    model: WishlistFromFootprintViewModel,
    row: WishlistFootprintSourceRow,
): Modifier = this.onGloballyPositioned { c ->
    val p = container ?: return@onGloballyPositioned
    // Maps this row's origin into the container's coordinates. A row at (0, 120) that is 360×56
    // reports the frame (0, 120, 360, 176).
    val topLeft = p.localPositionOf(c, Offset.Zero)
    model.rememberFrame(
        row.id,
        WishlistFootprintRowFrame(
            topLeft.x,
            topLeft.y,
            topLeft.x + c.size.width,
            topLeft.y + c.size.height,
        ),
    )
}

/**
 * Bottom bar with the selection status, a select-all toggle, submit, and an optional scan action.
 */
@Composable
private fun WishlistFootprintBar(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    sourceIdentity: String,
) {
    // Empty rows give false, so an empty list never reads as "all selected". Duplicate ids
    // collapse in the set. Extra ids in selected do not block true.
    val allSelected = state.rows.map { it.id }.toSet().let { ids ->
        ids.isNotEmpty() && state.selected.containsAll(ids)
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .background(SysaTraColors.surface)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (state.swipeArmed) {
                    stringResource(R.string.wishlist_footprint_swiping)
                } else {
                    stringResource(R.string.wishlist_footprint_selected, state.selected.size)
                },
                color = if (state.swipeArmed) SysaTraColors.primary else SysaTraColors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = model::toggleAll) {
                footprintToggleLabel(allSelected)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = { submitFootprintSelection(model, sourceIdentity) },
                modifier = Modifier.weight(1f),
            ) { submitButtonLabel() }
            // Without a scan, only the submit button shows, and its weight lets it fill the whole
            // row.
            if (state.hasScan) {
                OutlinedButton(
                    onClick = model::showConfirm,
                    modifier = Modifier.weight(1f),
                ) { scanButtonLabel() }
            }
        }
    }
}
