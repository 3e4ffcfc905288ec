package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.PublishTabSegment

// Label of the select-all / deselect-all text button in the selection bottom bar.
@Composable
private fun RowScope.PublishHistorySelectionBottomBarSelectAllLabel(allSelected: Boolean) {
    Text(
        text = if (allSelected) {
            stringResource(PublishHistoryCopy.deselectAllRes())
        } else {
            stringResource(PublishHistoryCopy.selectAllRes())
        },
        color = SysaTraColors.primary,
        fontWeight = FontWeight.SemiBold,
    )
}

// Label of the delete text button; dimmed while nothing is selected.
@Composable
private fun RowScope.PublishHistorySelectionBottomBarDeleteLabel(selectedCount: Int) {
    Text(
        text = stringResource(PublishHistoryCopy.deleteRes()),
        color = if (selectedCount > 0) SysaTraColors.error else SysaTraColors.textTertiary,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun PublishSegmentBar(
    segment: PublishTabSegment,
    onSegmentChange: (PublishTabSegment) -> Unit,
) {
    // RoundedCornerShape(50) means 50 percent, so the ends stay fully round whatever the height.
    val pillShape = RoundedCornerShape(50)
    val padOuter = 2.dp
    val gapX = 2.dp
    val rowHPad = 16.dp
    val rowVPad = 6.dp
    // itemH is vertical padding, not a height: each pill is 16sp of line height plus 5dp above and
    // below.
    val itemH = 5.dp

    // List order sets the left-to-right order of the segments.
    val segOptions = listOf(
        PublishTabSegment.DRAFTS to stringResource(PublishHistoryCopy.segmentDraftsRes()),
        PublishTabSegment.PUBLISHED to stringResource(PublishHistoryCopy.segmentPublishedRes()),
    )
    // Padding before clip acts as an outer margin around the track. padOuter after background
    // insets the pills 2dp inside the tinted track.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = rowHPad, vertical = rowVPad)
            .clip(pillShape)
            .background(SysaTraColors.border.copy(alpha = 0.35f))
            .padding(padOuter),
        horizontalArrangement = Arrangement.spacedBy(gapX),
        verticalAlignment = Alignment.Top,
    ) {
        segOptions.forEach { (tabSegment, label) ->
            val selected = segment == tabSegment
            // weight(1f) gives each segment an equal share of the track width. clip must come
            // before background so the selected fill takes the rounded pill shape.
            val pillBg = Modifier.weight(1f).clip(pillShape).background(
                if (selected) SysaTraColors.surface else Color.Transparent,
            )
            Text(
                text = label,
                modifier = pillBg
                    .clickable(onClick = { onSegmentChange(tabSegment) })
                    .padding(vertical = itemH),
                textAlign = TextAlign.Center,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                color = if (selected) SysaTraColors.textPrimary else SysaTraColors.textSecondary,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 13.sp, lineHeight = 16.sp),
            )
        }
    }
}
