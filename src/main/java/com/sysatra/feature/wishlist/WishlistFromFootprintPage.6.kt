package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistFootprintSourceRow
import com.sysatra.feature.wishlist.domain.wishlistFootprintVisibleThumbs
import com.sysatra.feature.wishlist.domain.wishlistVisitDayLabel

@Composable
private fun WishlistFootprintRow(
    row: WishlistFootprintSourceRow,
    selected: Boolean,
    thumbUrls: Map<String, String>,
    listCoordinates: LayoutCoordinates?,
    compact: Boolean,
    nowMillis: Long,
    unlocatedTitle: String,
    viewModel: WishlistFromFootprintViewModel,
) {
    // All three values branch on the same sealed row type, so a new row kind must be added to each
    // when, or the build fails.
    val (title, subtitle, previewIds) =
        Triple(
            when (row) {
                is WishlistFootprintSourceRow.Visit -> row.row.cityName
                is WishlistFootprintSourceRow.Unlocated -> unlocatedTitle
            },
            when (row) {
                is WishlistFootprintSourceRow.Visit -> {
                    val visit = row.row.visit
                    // Both ends use the same nowMillis and compact flag, so the two labels are
                    // formatted alike.
                    val rangeLabel =
                        stringResource(
                            R.string.wishlist_footprint_range,
                            wishlistVisitDayLabel(visit.startMillis, nowMillis, compact),
                            wishlistVisitDayLabel(visit.endMillis, nowMillis, compact),
                        )
                    // When the count is not exact, the clipped string omits the number rather than
                    // showing a partial count.
                    if (visit.isExactAssetCount) {
                        stringResource(
                            R.string.wishlist_footprint_row_subtitle,
                            rangeLabel,
                            visit.assetCount,
                        )
                    } else {
                        stringResource(
                            R.string.wishlist_footprint_row_clipped,
                            rangeLabel,
                        )
                    }
                }
                is WishlistFootprintSourceRow.Unlocated -> {
                    // Unlocated rows label a single day, so only its start is shown instead of a
                    // range.
                    val day = row.day
                    stringResource(
                        R.string.wishlist_footprint_unlocated_subtitle,
                        wishlistVisitDayLabel(day.dayStartMillis, nowMillis, compact),
                        day.assetCount,
                    )
                }
            },
            when (row) {
                is WishlistFootprintSourceRow.Visit -> wishlistFootprintVisibleThumbs(row.row.representativeRefs)
                is WishlistFootprintSourceRow.Unlocated -> listOfNotNull(row.day.representativeId)
            },
        )
    // The placement callback sits before padding, so the reported coordinates cover the whole row,
    // vertical padding included. It runs on every placement, and listCoordinates may still be null
    // then.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    onFootprintRowPlaced(listCoordinates, viewModel, row, coordinates)
                }
                .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector =
                if (selected) {
                    Icons.Filled.CheckBox
                } else {
                    Icons.Outlined.CheckBoxOutlineBlank
                },
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (selected) SysaTraColors.primary else SysaTraColors.textTertiary,
        )
        Spacer(Modifier.width(8.dp))
        // Weight gives the text column whatever width is left after the 24 dp icon and 8 dp
        // spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = title,
                color = SysaTraColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = subtitle,
                color = SysaTraColors.textSecondary,
                fontSize = 12.sp,
            )
            // The thumbnail row is left out entirely when there are no preview ids. An unlocated
            // day has at most one, and none when its representativeId is null.
            if (previewIds.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    previewIds.forEach { id ->
                        val url = thumbUrls[id] ?: return@forEach
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
    }
}
